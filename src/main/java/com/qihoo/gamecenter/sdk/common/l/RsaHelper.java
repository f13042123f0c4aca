/*
 * Encrypts bytes with a public key that is decoded from Base64 on first use and kept in a shared
 * holder.
 */
package com.qihoo.gamecenter.sdk.common.l;

import android.util.Base64;

public class RsaHelper {
    private static RsaPublicKeyHolder publicKeyHolder = null;


    public static byte[] encrypt(byte[] input) {
        // If building the holder fails, the error is printed and the field stays null, so the next
        // call tries again.
        if(publicKeyHolder == null) {
            try {
                String publicKeyBase64 = "";
                byte[] publicKeyBase64Bytes = publicKeyBase64.getBytes("UTF-8");
                byte[] publicKeyBytes = Base64Util.decode(publicKeyBase64Bytes, Base64.DEFAULT);
                publicKeyHolder = new RsaPublicKeyHolder(publicKeyBytes);
            }catch (Throwable t) {
                t.printStackTrace();
            }
        }
        byte[] result = null;
        // Any encryption failure, including a missing holder, is printed and returns null.
        try {
            result = publicKeyHolder.encrypt(input);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return result;
    }
}
