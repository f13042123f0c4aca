/*
 * Encrypts a string with an RSA public key and returns single-line Base64 text made URL-safe. One
 * shared instance builds the key holder once in its private constructor, and encryptUrlSafe reuses
 * that holder on every call.
 */
package com.qihoo.gamecenter.sdk.common.j;

import android.util.Base64;

import com.qihoo.gamecenter.sdk.common.l.Base64Util;
import com.qihoo.gamecenter.sdk.common.l.Logger;
import com.qihoo.gamecenter.sdk.common.l.RsaPublicKeyHolder;

/**
 * Encrypts strings with an RSA public key and returns URL-safe Base64 text.
 */

public class RsaEncryptor {

	private static RsaEncryptor instance = null;
	private RsaPublicKeyHolder rsa;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized RsaEncryptor getInstance() {
		if(instance == null) {
			instance = new RsaEncryptor();
		}
		return instance;
	}

	/**
	 * Errors while building the key holder are only logged and leave rsa null; encryptUrlSafe then
	 * fails inside its own catch and returns an empty result.
	 */
	private RsaEncryptor() {
		try {
			byte[] rsaPublicKey = {};
			rsa = new RsaPublicKeyHolder(rsaPublicKey);
		} catch (Exception e) {
			Logger.log("RSA", e.toString());
		}
	}

	public String encryptUrlSafe(String src) {
		String result = "";
		try {
			byte[] encrypted = rsa.encrypt(src.getBytes());
			String encoded = Base64Util.encode(encrypted, Base64.NO_WRAP);
			// Swapping '+' for '-' and '/' for '_' lets the text go into a URL, while '=' padding
			// is kept: "a+b/c=" becomes "a-b_c=".
			result = encoded.replace("+", "-").replace("/", "_");
		} catch(Exception e) {
			Logger.log("RSA", e.toString());
		}
		return result;
	}
}
