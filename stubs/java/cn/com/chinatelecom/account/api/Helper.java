/*
 * Stand-in for the telecom login SDK's encryption helper. Not that SDK's cipher: AES-CBC under
 * this stand-in's own key, the IV ahead of the ciphertext; guulam and eneulret give Base64 text,
 * dneulret takes the decoded bytes back to the plain text. Called members only.
 */
package cn.com.chinatelecom.account.api;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Helper {
    private static final SecureRandom random = new SecureRandom();

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                .digest("ct-stand-in-report-key".getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /** Encrypts report data for upload. */
    public static String guulam(Context context, String data) throws GeneralSecurityException {
        return eneulret(data);
    }

    /** Encrypts text; Base64 of IV and ciphertext. */
    public static String eneulret(String data) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** Decrypts IV and ciphertext; empty when they cannot be read. */
    public static byte[] dneulret(byte[] data) {
        try {
            return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 16)).doFinal(data, 16, data.length - 16);
        } catch (GeneralSecurityException | RuntimeException e) {
            return new byte[0];
        }
    }
}
