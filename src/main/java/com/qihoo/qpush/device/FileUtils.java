/*
 * Stores small text files under a fixed folder on external storage, encrypting on write and
 * decrypting on read with the same fixed key through CipherUtil. readFile and writeFile resolve
 * paths relative to getBaseDir, and the JSON helpers layer a key-to-string map over one such file
 * so several values can share it. A file that is too large, or that cannot be read and decrypted,
 * is deleted and treated as empty.
 */
package com.qihoo.qpush.device;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

class FileUtils {
    private static String baseDir; // 基础文件夹

    static String getBaseDir() {
        if (FileUtils.baseDir == null) {
            // The double-slash replace covers a storage root that already ends in a slash; the
            // path is computed once and then reused.
            FileUtils.baseDir = (Environment.getExternalStorageDirectory().getAbsolutePath() + "/360/").replace("//", "/");
        }

        File dir = new File(FileUtils.baseDir);
        if (!dir.exists()) {
            // Checked on every call so the folder is recreated if it was removed; the mkdirs
            // result is ignored.
            dir.mkdirs();
        }

        return FileUtils.baseDir;
    }

    static String readFile(String path) {
        String base = getBaseDir();
        if (TextUtils.isEmpty(base)) {
            return "";
        } else {
            File file = new File(base, path);
            if (!file.exists())
            {
                return "";
            } else {
                // 102400 bytes is 100 KiB; a larger file is deleted instead of being read.
                if (file.length() > 102400L)// 最大100K
                {
                    Log.w("FileUtils", "超出大小限制:" + 102400);
                    file.delete();
                    return "";
                }
                else
                {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    FileInputStream input = null;
                    try
                    {
                        input = new FileInputStream(file);
                        byte[] buffer = new byte[1024];

                        int read;
                        // Stops at end of stream (-1) as well as on a zero-length read.
                        while ((read = input.read(buffer)) > 0)
                        {
                            output.write(buffer, 0, read);
                        }

                        // Uses the same key writeFile encrypts with; if reading or decryption
                        // fails, the catch deletes the file and "" is returned below.
                        return CipherUtil.decrypt("CHANGE_ME_KEY_16", output.toByteArray());
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        file.delete();
                    } finally
                    {
                        closeQuietly(input);
                        closeQuietly(output);
                    }
                }
                return "";
            }
        }
    }

    static boolean writeFile(String path, String content) {
        String base = getBaseDir();
        if (!TextUtils.isEmpty(base) && !TextUtils.isEmpty(path)) {
            File file = new File(base, path);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            if (!file.exists()) {
                try {
                    // A failed create is only logged; the FileOutputStream below still tries to
                    // open the file.
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            String text = content == null ? "" : content;
            FileOutputStream output = null;

            try {
                byte[] data = CipherUtil.encrypt("CHANGE_ME_KEY_16", text);
                // append is false, so the new ciphertext replaces the whole file.
                output = new FileOutputStream(file, false);
                output.write(data);
                output.flush();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(output);
            }

            return false;
        } else {
            return false;
        }
    }

    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                ;
            }
        }

    }

    static String readJsonValue(String path, String fileGroup) {
        String value = "";

        try {
            String content = readFile(path);
            // Missing, oversize or undecryptable files all come back empty, which gives "".
            if (TextUtils.isEmpty(content)) {
                return value;
            } else {
                JSONObject json = new JSONObject(content);
                if (json.has(fileGroup)) {
                    value = json.getString(fileGroup);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }


    /**
     * static synchronized locks FileUtils.class, so concurrent calls to this method cannot drop
     * each other's keys during the read-modify-write.
     */
    static synchronized boolean writeJsonValue(String path, String fileGroup, String value) {
        try {
            String content = readFile(path);
            // Existing keys are kept: {"a":"1"} plus ("b","x") becomes {"a":"1","b":"x"}. Content
            // that is not valid JSON throws here, so false is returned and the file is left as it
            // was.
            JSONObject json = TextUtils.isEmpty(content) ? new JSONObject() : new JSONObject(content);
            json.put(fileGroup, value);
            return writeFile(path, json.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


}
