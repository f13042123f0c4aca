/*
 * Keeps one JSON object of key-value pairs in memory and mirrors it to a per-process file in the
 * app data directory. The singleton loads the file when the class initializes; reads use the
 * in-memory object, and each put rewrites the whole object whenever the file can be opened. Errors
 * are logged, and rethrown only in debug mode.
 */
package com.qihoo.sdk.report.store;

import android.content.Context;

import com.qihoo.sdk.report.header.CommonUtil;
import com.qihoo.sdk.report.header.FileUtils;
import com.qihoo.sdk.report.header.SdkConfig;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONObject;

final public class JsonPersister {

	// Disable debug mode
	protected static boolean debug = false;

	private static JsonPersister INSTANCE = new JsonPersister();

	protected String path;
	protected File file;
	protected JSONObject data;

	public static JsonPersister getInstance() {
		return INSTANCE;
	}

	/**
	 * While path is null, each call tries again to build it, so persisting can start once a
	 * context exists. Returns null if no file can be opened; otherwise the caller must close what
	 * it gets.
	 */
	private RandomAccessFile openFile() {
		if (path == null) {
			Context context = SdkConfig.getAppContext();
			String pn = CommonUtil.getProcessName(context);
			if (context != null && pn != null) {
				path = FileUtils.getDataDir(context) + "QHA_JSON_PERSISTER_" + pn;
			}
		}

		RandomAccessFile raf = null;
		if (path != null) {
			try {
				if (file == null) {
					file = new File(path);
				}
				file.getParentFile().mkdirs();
				raf = new RandomAccessFile(file, "rws");
			} catch (Throwable ex) {
				logError(ex);
			}
		}

		return raf;
	}

	private JsonPersister() {
		load(debug);
		if (data == null) {
			data = new JSONObject();
		}
	}

	private void load(boolean rebuild) {
		RandomAccessFile raf = openFile();
		if (raf != null) {
			String jsonString = null;
			try {
				// An empty file leaves the in-memory data untouched
				if (raf.length() <= 0) {
					return;
				}
				// readUTF reads a two-byte length first, so bytes left past the end by an older,
				// longer write are ignored.
				jsonString = raf.readUTF();
			} catch (Throwable ex) {
				logError(ex);
			} finally {
				try {
					raf.close();
				} catch (Throwable ignore) {
				}
			}

			if (jsonString != null && jsonString.length() > 0) {
				try {
					data = new JSONObject(jsonString);
				} catch (Throwable ex) {
					logError(ex);
				}
			} else {
				if (rebuild) {
					data = null;
				}
			}

			if (data == null) {
				data = new JSONObject();
			}
		}
	}

	private boolean contains(String name) {
		// In debug mode every lookup reloads the file first.
		if (debug)
			load(debug);

		return data != null && data.has(name);
	}

	public final String getString(String name) {
		if (contains(name)) {
			try {
				return data.getString(name);
			} catch (Throwable ex) {
				logError(ex);
			}
		}

		return null;
	}

	public final Long getLong(String name) {
		if (contains(name)) {
			try {
				return data.getLong(name);
			} catch (Throwable ex) {
				logError(ex);
			}
		}

		return null;
	}

	public final JsonPersister put(String name, Object value) {
		if (data == null) {
			data = new JSONObject();
		}

		try {
			data.put(name, value);
			if (data == null)
				return this;

			RandomAccessFile raf = openFile();
			if (raf == null)
				return this;

			try {
				// writeUTF writes at offset 0 and fails on text over 65535 encoded bytes; that
				// failure is logged and the file keeps its old content.
				raf.writeUTF(data.toString());
			} catch (Throwable ex) {
				logError(ex);
			} finally {
				try {
					raf.close();
				} catch (Throwable ignore) {
				}
			}
		} catch (Throwable ex) {
			logError(ex);
		}

		return this;
	}

	private static void logError(Throwable ex) {
		CommonUtil.logError("QHA_JSON_PERSISTER", "", ex);
		if (debug) {
			throw new RuntimeException(ex);
		}
	}
}
