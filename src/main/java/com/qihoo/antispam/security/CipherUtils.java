/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode with PKCS5 padding. The key is a Base64
 * string, and its decoded bytes serve as both the key and the initialisation vector. encrypt
 * returns Base64-encoded bytes and decrypt expects Base64 text. Both log any failure and return
 * null.
 */
package com.qihoo.antispam.security;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密工具
 */
public class CipherUtils {

	static String defaultKey = "1234567812345678";

	/**
	 * AES加密
	 * 
	 * @param plainText
	 *            待加密字符串
	 * @param key
	 *            密钥
	 * @return 已加密字符数组
	 */
	public static byte[] encrypt(String plainText, String key) {
		byte[] cipherText = null;
		try {
			// CBC needs a 16-byte IV and AES a 16, 24 or 32-byte key, so only a key that decodes
			// to 16 bytes passes init. Any other length throws and yields null.
			byte[] keyBytes = Base64.decode(key.getBytes("UTF-8"), Base64.NO_WRAP);
			IvParameterSpec iv = new IvParameterSpec(keyBytes);
			SecretKeySpec keyspec = new SecretKeySpec(keyBytes, "AES");

			// Instantiate the cipher
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			cipher.init(Cipher.ENCRYPT_MODE, keyspec, iv);
			cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
			cipherText = Base64.encode(cipherText, Base64.NO_WRAP);
		} catch (Exception e) {
			Logger.error(e, e.toString());
		}

		return cipherText;

	}

	/**
	 * AES解密
	 * 
	 * @param cipherText
	 *            已加密字符串
	 * @param key
	 *            密钥
	 * @return 解密字符串
	 */
	public static String decrypt(String cipherText, String key) {
		String plaintext = null;
		try {
			byte[] cipherTextBytes = Base64.decode(key.getBytes("UTF-8"), Base64.NO_WRAP);
			IvParameterSpec iv = new IvParameterSpec(cipherTextBytes);
			SecretKeySpec keyspec = new SecretKeySpec(cipherTextBytes, "AES");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			cipher.init(Cipher.DECRYPT_MODE, keyspec, iv);

			// The ciphertext is Base64-decoded here, undoing the encoding that encrypt applies to
			// its output.
			byte[] plaintextBytes = cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
			plaintext = new String(plaintextBytes, "UTF-8");
		} catch (Exception e) {
			Logger.error(e, "decrypt");
		}

		return plaintext;
	}

}
