/*
 * Wraps the SDK's file access: it picks a data directory and a storage directory, probing whether
 * external storage can be written before using it, and offers copy, append, read, write and delete
 * helpers on plain paths. Static fields cache the two root paths and the outcome of the
 * external-write probe. getAvailableSpace measures storagePath, falling back to basePath while it
 * is null. The read and write helpers create missing parent folders and files, enforce size limits
 * and fall back to forceDelete, which renames a file it cannot delete directly. Errors are mostly
 * logged and reported through return values instead of thrown.
 */
package com.qihoo.sdk.report.header;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.qpush.report.QHConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.Random;

/**
 * 文件工具类
 * 
 */
public final class FileUtils {
	/**
	 * Set in the probe's finally block, so after the first attempt, whether it succeeded or
	 * failed, canWriteExternal no longer writes a test file.
	 */
	static boolean externalWriteFailed = false;
	/**
	 * Cached roots: both start from QHConfig and, when null, are filled lazily by getDataDir and
	 * getStorageDir.
	 */
	private static String basePath = QHConfig.getBasePath();
	private static String storagePath = QHConfig.getBasePath();
	/**
	 * Cleared only when the probe write throws; getExternalPath then returns null even though
	 * storage is mounted.
	 */
	private static boolean externalEnabled = true;

	/**
	 * Builds the base path under the app's internal files directory on first use and returns the
	 * cached value afterwards; the folder is re-ensured on every call, but that result is ignored.
	 */
	public static String getDataDir(Context context) {
		if (basePath == null) {
			basePath = joinPath(context.getFilesDir().getAbsolutePath(), SdkConfig.sdkDirName);
			ensureDirectory(basePath);
		} else {
			ensureDirectory(basePath);
		}
		return basePath;
	}

	/**
	 * The root is resolved once and cached; the SDK folder name is appended and ensured on each
	 * call.
	 */
	public static String getStorageDir(Context context) {
		if (storagePath == null) {
			storagePath = resolveStoragePath(context);
		}
		String storageDir = joinPath(storagePath, SdkConfig.sdkDirName);
		ensureDirectory(storageDir);
		return storageDir;
	}

	/**
	 * Decides the storage root from a saved preference. When the preference already holds a value,
	 * the internal files directory is used. Otherwise external storage is tried if the write
	 * permission is held and the probe passes. If that yields nothing, a fixed marker is saved and
	 * the internal directory is returned. Synchronized so two threads do not run the probe and the
	 * preference write at the same time.
	 */
	private static synchronized String resolveStoragePath(Context context) {
		String storagePath = PrefsStore.getPref(context,
				"KEY_SP_STORAGE_PATH", null);
		if (!TextUtils.isEmpty(storagePath)) {
			storagePath = context.getFilesDir().getAbsolutePath();
		} else {
			storagePath = null;
			if (CommonUtil
					.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")
					&& canWriteExternal()) {
				storagePath = getExternalPath();
			}
			if (storagePath == null) {
				// The marker is saved before the local is replaced, so later resolutions take the
				// first branch and skip the probe.
				storagePath = "2.16.7_1aaf24f5";
				PrefsStore.setPref(context,
						"KEY_SP_STORAGE_PATH", storagePath);
				storagePath = context.getFilesDir().getAbsolutePath();
			}
		}
		return storagePath;
	}

	/**
	 * Returns true whenever the state is mounted, even if the probe write fails; a failed write
	 * shows only through externalEnabled.
	 */
	private static boolean canWriteExternal() {

		boolean support = false;
		String state = null;
		state = Environment.getExternalStorageState();
		if (!TextUtils.isEmpty(state)) {
			support = state.equals("mounted");
			if (support && !externalWriteFailed) {
				// 写入临时文件以检测SD卡是否可写
				FileOutputStream out = null;
				File newFile = null;
				try {
					Random r = new Random();
					String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
					StringBuffer filename = new StringBuffer();
					// Three random characters from the 62-character set form the probe file name;
					// for example, indices 0, 26 and 52 give "aA0".
					for (int i = 0; i < 3; i++) {
						int n = r.nextInt(62);
						filename.append(letters.charAt(n));
					}
					String filenameString = filename.toString();
					String path = joinPath(Environment.getExternalStorageDirectory()
							.getAbsolutePath(), SdkConfig.sdkDirName);
					File file = new File(path);
					if (!file.exists()) {
						file.mkdirs();
					}

					String newPath = path + filenameString;
					newFile = new File(newPath);
					if (!newFile.exists()) {
						newFile.createNewFile();
					}
					out = new FileOutputStream(newFile);
					out.write("a".getBytes());
					out.flush();
					out.close();
					out = null;
					// The probe file is removed right after one byte has been written and flushed.
					forceDelete(newFile);
				} catch (Throwable t) {
					CommonUtil.log("ReportEnv",
							"SD卡存在但是，应用无法往SD卡里写数据" + t.toString());
					Log.w("ReportEnv", "SD卡存在但是，应用无法往SD卡里写数据" + t.toString());
					externalEnabled = false;
				} finally {
					externalWriteFailed = true;
					CommonUtil.closeQuietly(out);
				}
			}
		}

		return support;
	}

	/**
	 * Returns the external root only when it is mounted and the probe has not disabled it; any
	 * exception gives null.
	 */
	private static String getExternalPath() {

		String path = null;
		try {
			String state = Environment.getExternalStorageState();
			if (!TextUtils.isEmpty(state) && state.equals("mounted")) {
				File sd = Environment.getExternalStorageDirectory();
				if (externalEnabled) {
					path = sd.toString();
				}
			}
		} catch (Throwable t) {
		}
		return path;

	}

	/**
	 * Inserts a slash only when path lacks a trailing one: ("/data", "x") and ("/data/", "x") both
	 * give "/data/x". Null parts count as empty, so (null, "x") gives "/x".
	 */
	private static String joinPath(String path, String append) {
		if (path == null) {
			path = "";
		}
		if (append == null) {
			append = "";
		}
		StringBuffer s = new StringBuffer(path);
		if (!path.endsWith("/")) {
			s.append('/');
		}
		s.append(append);
		return s.toString();
	}

	/**
	 * 确保文件夹存在
	 * 
	 * @param filePath
	 *            文件路径
	 * @return 操作是否成功
	 */
	public static boolean ensureDirectory(String filePath) {
		File file = new File(filePath);
		// True if the path is already a directory, the result of mkdirs if nothing exists there,
		// and false if a plain file occupies the path.
		return file.isDirectory() ? true : !file.exists() ? file.mkdirs()
				: false;
	}

	/**
	 * 获取存储目录的可用空间
	 */
	public static long getAvailableSpace() {
		// Example: 4096-byte blocks with 1000 of them free give 4,096,000 bytes. Any failure, such
		// as a null path, returns -1.
		String path = storagePath == null ? basePath : storagePath;
		try {
			StatFs statFs = new StatFs(path);
			long blockSize = statFs.getBlockSize();
			long availableBlocks = statFs.getAvailableBlocks();
			return blockSize * availableBlocks;
		} catch (Throwable e) {
			CommonUtil.logError("ReportEnv", "", e);
			return -1;
		}
	}

	/**
	 * 复制文件
	 */
	public static boolean copyFile(String srcFileName, String destFileName) {
		boolean result = false;
		try {
			File src = new File(srcFileName);
			File dst = new File(destFileName);
			// Copies only when the source exists and the destination does not, so an existing
			// destination is never overwritten and the call yields false.
			if (src.exists() && !dst.exists()) {
				File parent = dst.getParentFile();
				if (!parent.exists()) {
					parent.mkdirs();
				}
			} else {
				return result;
			}
			// A directory source returns false, though the destination's parent folder may already
			// have been created.
			if (!src.isDirectory()) {
				copyFileChannels(src, dst);
				result = true;
			}
		} catch (Throwable t) {
			CommonUtil.logError("ReportEnv", "", t);
		}
		return result;

	}

	/**
	 * Copies through file channels, then checks that the lengths match and carries the source's
	 * modification time over.
	 */
	private static void copyFileChannels(File srcFile, File destFile)
			throws IOException {
		if (destFile.exists() && destFile.isDirectory()) {
			throw new IOException("Destination '" + destFile
					+ "' exists but is a directory");
		}
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel input = null;
		FileChannel output = null;
		try {
			fis = new FileInputStream(srcFile);
			fos = new FileOutputStream(destFile);
			input = fis.getChannel();
			output = fos.getChannel();
			long size = input.size();
			long pos = 0;
			long count = 0;
			while (pos < size) {
				// Transfers at most 256 KiB per call, so a 600 KiB file moves as 256, 256 and 88
				// KiB. pos advances by the bytes actually transferred, so a short transfer
				// continues from the new position.
				count = size - pos > (256 * 1024) ? (256 * 1024) : size - pos;
				pos += output.transferFrom(input, pos, count);
			}
		} finally {
			CommonUtil.closeQuietly(output);
			CommonUtil.closeQuietly(fos);
			CommonUtil.closeQuietly(input);
			CommonUtil.closeQuietly(fis);
		}

		// The length check runs after all streams are closed, so it sees the final size on disk.
		if (srcFile.length() != destFile.length()) {
			throw new IOException("Failed to copy full contents from '"
					+ srcFile + "' to '" + destFile + "'");
		}
		destFile.setLastModified(srcFile.lastModified());

	}

	/**
	 * 追加文件
	 */
	public static boolean appendFile(String srcPath, String destPath) {
		boolean result = false;
		BufferedReader reader = null;
		InputStreamReader i = null;
		FileInputStream f = null;
		BufferedWriter writer = null;
		OutputStreamWriter o = null;
		FileOutputStream out = null;
		try {
			File srcFile = new File(srcPath);
			File dstFile = new File(destPath);
			// Both files must already exist and be regular files; otherwise the method returns
			// false without touching either.
			if (srcFile.exists() && dstFile.exists()) {
				if (!srcFile.isDirectory() && !dstFile.isDirectory()) {
					out = new FileOutputStream(destPath, true);
					o = new OutputStreamWriter(out);
					writer = new BufferedWriter(o);

					f = new FileInputStream(srcPath);
					i = new InputStreamReader(f);
					reader = new BufferedReader(i);
					// A destination of 10 bytes or more gets a line break first, so the appended
					// text starts on its own line; shorter content is treated as empty.
					if (dstFile.length() >= 10) {
						writer.newLine();
					}

					String line = null;
					// readLine drops line endings and newLine writes the platform separator, so
					// every copied line, including the last, ends with that separator.
					while ((line = reader.readLine()) != null) {
						writer.append(line);
						writer.newLine();
					}
					writer.flush();
					result = true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Throwable t) {
			CommonUtil.logError("ReportEnv", "", t);
			result = false;
		} finally {
			CommonUtil.closeQuietly(reader);
			CommonUtil.closeQuietly(i);
			CommonUtil.closeQuietly(f);
			CommonUtil.closeQuietly(writer);
			CommonUtil.closeQuietly(o);
			CommonUtil.closeQuietly(out);
		}
		return result;

	}

	/**
	 * 删除文件
	 * 
	 */
	public static boolean deleteFile(String filename) {

		File file = new File(filename);
		CommonUtil.log("ReportEnv", "删除文件" + filename);
		return FileUtils.forceDelete(file);
	}

	public static String readFile(String path) {
		String s = "";
		try {
			byte[] bytes = readBytes(path);
			// Decodes with the platform default charset; any failure yields an empty string.
			s = new String(bytes);
		} catch (Throwable t) {
			CommonUtil.logError("ReportEnv", "", t);
		}
		return s;

	}

	/**
	 * Never returns null: an empty path, a missing file, an oversized file or a read error all
	 * give an empty array. A missing file is created empty so later writes and appends find it.
	 */
	private static byte[] readBytes(String path) {
		byte[] readBytes = new byte[]{};
		if (TextUtils.isEmpty(path)) {
			return readBytes;
		}
		File mFile = new File(path);
		if (!mFile.exists()) {
			try {
				if (!mFile.getParentFile().exists()) {
					mFile.getParentFile().mkdirs();
				}
				mFile.createNewFile();
			}catch(Throwable t){}
			readBytes = new byte[]{};
			return readBytes;
		} 
		// Files larger than the configured backup limit are deleted instead of read.
		if(mFile.length()>SdkConfig.getMaxBackupSize()){
			CommonUtil.logThrowable("ReportEnv","超出缓存大小限制:"+SdkConfig.getMaxBackupSize(),null);
			forceDelete(mFile);
			readBytes = new byte[]{};
			return readBytes;
		}
		// Reading stops once the file's length has been read.
		long maxFileSize = mFile.length();
		FileInputStream inputStream = null;
		ByteArrayOutputStream byteArrayOutputstream = new ByteArrayOutputStream();

		try {
			inputStream = new FileInputStream(mFile);
			byte[] temp = new byte[1024];
			int size = 0;
			while ((size = inputStream.read(temp)) > 0) {
				byteArrayOutputstream.write(temp, 0, size);
				// The maxFileSize > 0 guard stops a file reported as zero bytes long from ending
				// the loop after its first chunk.
				if (byteArrayOutputstream.size() >= maxFileSize && maxFileSize > 0) {
					break;
				}
			}
			readBytes = byteArrayOutputstream.toByteArray();
		} catch (Throwable e) {
			CommonUtil.logError("ReportEnv", "", e);
			readBytes = new byte[]{};
			// delete on read error
			forceDelete(mFile);
		} finally {
			CommonUtil.closeQuietly(inputStream);
			CommonUtil.closeQuietly(byteArrayOutputstream);
		}
		return readBytes;

	}

	/**
	 * Encodes with the platform default charset; null content throws inside the try and returns
	 * false.
	 */
	public static boolean writeFile(String pathname, String content) {
		boolean result = false;
		try {
			byte[] bytes = content.getBytes();
			result = writeBytes(pathname, bytes);
		} catch (Throwable t) {
			CommonUtil.logError("ReportEnv", "", t);
			result = false;
		}
		return result;
	}

	/**
	 * Creates the parents and an empty file first, then writes only if free space exceeds the
	 * configured minimum, so low space can leave an empty file and return false. Existing content
	 * is replaced, not appended.
	 */
	private static boolean writeBytes(String pathname, byte[] bytes) {
		boolean result = false;
		if (TextUtils.isEmpty(pathname)) {
			return result;
		}
		File file = new File(pathname);
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		if (!file.exists()) {
			CommonUtil.log("ReportEnv", "开始创建文件" + pathname);
			File mFile = new File(pathname);
			try {
				mFile.createNewFile();
				CommonUtil.log("ReportEnv", "文件" + pathname + "创建成功");
			} catch (Throwable t) {
				CommonUtil.logError("ReportEnv", "", t);
			}
		}
		if (bytes != null
				&& getAvailableSpace() > SdkConfig.getMinStorageSize()) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(pathname, false);
				fos.write(bytes);
				fos.flush();
				result = true;
			} catch (Throwable e) {
				CommonUtil.log("ReportEnv", e.toString());
				result = false;
			} finally {
				if (fos != null) {
					CommonUtil.closeQuietly(fos);
				}
			}
		}
		return result;
	}

	/**
	 * Handles only existing regular files; directories and missing paths return false. When delete
	 * fails, the file is renamed to temp_ plus the current milliseconds in the same folder and
	 * deleted under that name, which frees the original name even if that second delete fails.
	 */
	public static boolean forceDelete(File file) {
		boolean result = false;
		try {
			if (!file.isDirectory() && file.exists()) {
				boolean deleted =false;
				try{
					deleted = file.delete();
				}catch(Throwable t){}
				if (deleted) {
					result = true;
				} else {
					String tmpFileName = "temp_" + System.currentTimeMillis();
					File tmpFile = new File(file.getParentFile(),
							String.valueOf(tmpFileName));
					if (file.renameTo(tmpFile)) {
						result = tmpFile.delete();
					}
				}
			}

		} catch (Throwable t) {
			CommonUtil.logError("ReportEnv", "", t);
		}
		return result;
	}

	/**
	 * Works like writeBytes but has no free-space check and returns nothing; errors are only
	 * logged.
	 */
	public static void writeContent(String fName, String content) {

		FileOutputStream outSteam = null;
		try {
			if (!TextUtils.isEmpty(fName)) {
				byte[] bytes = content.getBytes();
				if (bytes != null) {
					File file = new File(fName);
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					if (!file.exists()) {
						file.createNewFile();
					}

					outSteam = new FileOutputStream(fName, false);
					outSteam.write(bytes);
					outSteam.flush();
				}
			}
		} catch (Throwable t) {
			CommonUtil.logError("ReportEnv", "setContent", t);
		} finally {
			CommonUtil.closeQuietly(outSteam);
		}
	}

	/**
	 * Files above 1 MiB are deleted and read as empty. Missing files, empty names and errors also
	 * give an empty string, and unlike readBytes, a missing file is not created.
	 */
	public static String readContent(String sFileName) {
		ByteArrayOutputStream bytesOut = null;
		FileInputStream fis = null;
		try {
			if (!TextUtils.isEmpty(sFileName)) {
				File file = new File(sFileName);
				if (file.exists()) {
					if (file.length() > (1024 * 1024)) {
						FileUtils.forceDelete(file);
						return "";
					}
					bytesOut = new ByteArrayOutputStream();
					fis = new FileInputStream(sFileName);
					byte[] data = new byte[1 * (1024)];
					int len = 0;
					while ((len = fis.read(data)) > 0) {
						bytesOut.write(data, 0, len);
					}
					return new String(bytesOut.toByteArray());
				}
			}

		} catch (Throwable t) {
			CommonUtil.logError("ReportEnv", "getContent", t);
		} finally {
			CommonUtil.closeQuietly(fis);
			CommonUtil.closeQuietly(bytesOut);
		}
		return "";
	}

}
