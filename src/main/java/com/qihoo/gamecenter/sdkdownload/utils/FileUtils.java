/*
 * Static file helpers for the download code: existence, size, deletion, directory creation, chmod
 * through a shell command, and checks for free space and writability. checkWritable writes a probe
 * file into a directory and, if that works, asks hasEnoughSpace, which in turn uses
 * getAvailableSpace on the nearest existing ancestor directory through StatFs. Most helpers report
 * failure as false or 0 instead of throwing.
 */
package com.qihoo.gamecenter.sdkdownload.utils;

import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {
    public FileUtils() {
    }

    /**
     * Walks up the parent chain to the first path that exists and is a directory. Example: for
     * "/a/b/c.apk" where only "/a" exists, "/a" is returned; null input, or reaching the top with
     * nothing found, returns null.
     */
    public static File findExistingDir(File file) {
        if (file == null) {
            return file;
        } else {
            File tempFile = file;

            do {
                if (tempFile == null) {
                    return tempFile;
                }

                if (tempFile.isDirectory() && tempFile.exists()) {
                    return tempFile;
                }

                tempFile = tempFile.getParentFile();
            } while(tempFile != null);

            return tempFile;
        }
    }

    /**
     * Four blocks are held back from the count. Example: 1000 free blocks of 4096 bytes give 996 ×
     * 4096 = 4,079,616 bytes; with fewer than four free blocks the result is negative.
     */
    public static long getAvailableSpace(File file) {
        long size = 0L;
        if (file != null) {
            File avail = findExistingDir(file);
            if (avail.exists()) {
                StatFs fs = new StatFs(avail.getPath());
                long avBlockCount = fs.getAvailableBlocks();
                avBlockCount -= 4L;
                long avBlockSize = fs.getBlockSize();
                size = avBlockCount * avBlockSize;
            }
        }

        return size;
    }

    /**
     * Strictly greater: free space equal to neededSize returns false.
     */
    public static boolean hasEnoughSpace(File file, long neededSize) {
        long availSize = getAvailableSpace(file);
        return availSize > neededSize;
    }

    public static boolean fileExists(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        } else {
            File fp = new File(filePath);
            return fp.exists();
        }
    }

    /**
     * A path that does not exist gives 0, since File.length returns 0 for it.
     */
    public static long getFileSize(String path) {
        return path == null ? 0L : (new File(path)).length();
    }

    /**
     * Only regular files are deleted; a directory or a missing path returns false.
     */
    public static boolean deleteFile(String path) {
        boolean delete = false;
        if (!TextUtils.isEmpty(path) && path != null && path.length() != 0) {
            File file = new File(path);
            if (file.isFile() && file.exists()) {
                delete = file.delete();
            }
        }

        return delete;
    }

    /**
     * Returns true when the file already exists or its parent already exists; otherwise returns
     * the mkdirs result. The file must have a parent path.
     */
    public static boolean ensureParentDir(File file) {
        boolean exist = true;
        if (!file.exists()) {
            File parent = file.getParentFile();
            if (!parent.exists()) {
                exist = parent.mkdirs();
            }
        }

        return exist;
    }

    /**
     * Runs the external chmod command and waits for it to finish; success means the process ran,
     * not that its exit code was zero.
     */
    public static boolean chmodFile(File fp, String mode) {
        boolean success = false;

        try {
            if (fp != null && fp.exists()) {
                Process process = Runtime.getRuntime().exec(new String[] {"chmod", mode, fp.getAbsolutePath()});
                process.waitFor();
                process.destroy();
                success = true;
            }
        } catch (Exception ignored) {
        }

        return success;
    }

    /**
     * True when the directory already existed or mkdirs created it; an empty path gives false.
     */
    public static boolean ensureDirExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        } else {
            File parent = new File(path);
            return parent.exists() || parent.mkdirs();
        }
    }

    /**
     * Writes three characters to a probe file "temp.tmp~" in the directory; if that succeeds, the
     * result is hasEnoughSpace for requiredSpace. A missing or read-only directory, or an
     * IOException, gives false.
     */
    public static boolean checkWritable(String path, long requiredSpace) {
        boolean writable = false;
        FileWriter writer = null;
        File file = null;

        try {
            File dir = new File(path);
            if (dir.exists() && dir.canWrite()) {
                file = new File(dir, "temp.tmp~");
                writer = new FileWriter(file);
                writer.write("abc");
                writable = hasEnoughSpace(dir, requiredSpace);
                // The return value is fixed here, and the finally block still closes the writer
                // and removes the probe file before the method exits.
                return writable;
            }

            writable = false;
        } catch (IOException ioException) {
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Throwable closeError) {
                    if (DownloadLog.isDebug()) {
                        closeError.printStackTrace();
                    }
                }
            }

            // Deletion is retried with 100 ms sleeps because the probe may not disappear on the
            // first attempt; errors here are logged only in debug builds.
            if (file != null) {
                try {
                    int n = 0;

                    // up to four delete attempts, sleeping between them
                    for (int maxSleep = 4; file.exists() && n++ < maxSleep && !file.delete() && file.exists(); ) {
                        try {
                            Thread.sleep(100L);
                        } catch (Throwable sleepError) {
                            if (DownloadLog.isDebug()) {
                                sleepError.printStackTrace();
                            }
                        }
                    }
                } catch (Throwable deleteError) {
                    if (DownloadLog.isDebug()) {
                        deleteError.printStackTrace();
                    }
                }
            }

        }

        return writable;
    }
}
