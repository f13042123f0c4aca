/*
 * Checks an APK file's signing certificates. It reads them through reflection on
 * android.content.pm.PackageParser, hashes each with MD5 into lowercase hex, and compares each
 * hash with one fixed fingerprint. checkSignature returns 1 on a match, 2 for bad arguments or no
 * match, and 3 when no signatures are found or an exception is thrown.
 */
package com.qihoo.sdkplugging.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.qihoo.gamecenter.sdk.common.l.Logger;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PluginSignatureUtils {
	public static int checkSignature(Context context, String apkPath){
		try {
			if(context == null || TextUtils.isEmpty(apkPath)){
				return 2;// 参数无效
			}
			
			Signature[] signatures = getApkSignatures(apkPath);
			if(signatures == null || signatures.length <= 0){
				return 3;// 无法获取签名
			}
			String[] publicKeys = new String[signatures.length];
			int i = 0;
			for (Signature s : signatures) {
				// getMd5 may return null; such entries are skipped below.
				publicKeys[i++] = getMd5(s.toByteArray());
			}

			if (publicKeys != null) {
				// Walks from the last signature back; any one match returns 1, so the order only
				// affects what is logged.
				for (int j = publicKeys.length - 1; j >= 0; j--) {
					String publicKey = publicKeys[j];
					if (!TextUtils.isEmpty(publicKey)) {
						Logger.warn("PluggingSignUtils", "get public key for[ a949a7d1f6c626a45f45dd73c9e55179 ]: "
								+ publicKey);
						// getMd5 yields lowercase hex; the case-insensitive compare also accepts
						// an uppercase fingerprint.
						if ("a949a7d1f6c626a45f45dd73c9e55179".equalsIgnoreCase(publicKey)) {
							return 1;// sign ok
						}
					}
				}
			}
			return 2;// 签名不匹配
		} catch (Exception e) {
			Logger.warn("PluggingSignUtils", "验证签名发生异常：" + e.toString());
		}
		return 3;// 验证签名发生异常
	}

	private static String getMd5(byte[] data) {
		StringBuffer hexString = new StringBuffer();
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(data);
			byte[] hash = digest.digest();
			for (int i = 0; i < hash.length; i++) {
				// Pads one-digit values, so byte 0x0a becomes "0a" and the 16-byte digest always
				// gives 32 characters.
				if (Integer.toHexString(0xFF & hash[i]).length() == 1) {
					hexString.append("0").append(Integer.toHexString(0xFF & hash[i]));
				} else {
					hexString.append(Integer.toHexString(0xFF & hash[i]));
				}
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			Logger.warn("PluggingSignUtils", "验证签名计算MD5发生异常：" + e.toString());
		}
		// Reached only if MD5 is unavailable.
		return null;
	}

	private static Signature[] getApkSignatures(String path) {
		Signature[] signatures = null;
		int pkgFlags = PackageManager.GET_SIGNATURES;
		try {
			// If the platform lacks this class, constructor or method signature, reflection
			// throws; the error is logged and null is returned, which checkSignature maps to 3.
			Class<?> packageParserClass = Class.forName("android.content.pm.PackageParser");
			Object packageParser = packageParserClass.getConstructor(String.class).newInstance(path);

			DisplayMetrics metrics = new DisplayMetrics();
			metrics.setToDefaults();

			Method parsePackage = packageParserClass.getDeclaredMethod("parsePackage", File.class, String.class, DisplayMetrics.class, int.class);
			Object packageInfo = parsePackage.invoke(packageParser, new File(path), path, metrics, pkgFlags);

			// The parameter type is the runtime class of the parsed package object, so the lookup
			// matches whatever class parsePackage returned.
			Method collectCertificates = packageParserClass.getDeclaredMethod("collectCertificates", packageInfo.getClass(), int.class);
			collectCertificates.invoke(packageParser, packageInfo, pkgFlags);

			// collectCertificates fills this field; it is read straight from the parsed package
			// object.
			Field mSignatures = packageInfo.getClass().getDeclaredField("mSignatures");
			signatures = (Signature[]) mSignatures.get(packageInfo);
		} catch (Exception e) {
			Logger.warn("PluggingSignUtils", "showUninstallAPKSignatures 发生异常：" + e.toString());
		}
		return signatures;
	}
}
