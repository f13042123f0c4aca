/*
 * Wraps an RSA public key parsed from X.509-encoded bytes and encrypts data with it using PKCS#1
 * padding. The constructor accepts inputs of 140 or 162 bytes. Any failure in either method is
 * rethrown unchanged through sneakyThrow.
 */
package com.qihoo.gamecenter.sdk.common.l;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaPublicKeyHolder {

    private static final byte[] emptyPrefix = new byte[]{

    };

    private RSAPublicKey publicKey;

    public RsaPublicKeyHolder(byte[] publicKeySrc) {
        try {
            // A 140-byte input is placed in a 162-byte buffer: emptyPrefix is copied to the front,
            // then the input fills the remaining positions starting from its index 0. Any length
            // other than 140 or 162 throws.
            if(publicKeySrc.length == 140) {
                final int resultLen = 162;
                byte[] result = new byte[resultLen];
                int pos = 0;
                for(int i = 0; i < emptyPrefix.length; i++) {
                    result[pos] = emptyPrefix[i];
                    pos++;
                }
                for(int i = pos, j = 0; i < resultLen; i++, j++) {
                    result[i] = publicKeySrc[j];
                }
                publicKeySrc = result;
            } else if(publicKeySrc.length != 162) {
                throw new RuntimeException("Invalid Buffer Length: " + publicKeySrc.length + " of Public Key");
            }
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(publicKeySrc));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public byte[] encrypt(byte[] source) {
        try {
            // A new Cipher is built on each call, so no cipher state is shared between calls.
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(source);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
}
