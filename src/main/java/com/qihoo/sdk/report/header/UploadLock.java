/*
 * Serializes uploads for a lock path in two layers. The first is a one-permit Semaphore, shared
 * through a static map by every instance built for the same path in this process. The second,
 * unless performance level 4 is set, is an exclusive FileLock on the lock file, which other
 * processes also honour. A caller creates an instance, takes the lock with lock or tryLock, gives
 * it back with unlock and finally calls close to release the file handles. The permit is taken
 * before the file lock and returned after it, so the next holder of the permit finds the file
 * free.
 */
package com.qihoo.sdk.report.header;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.qpush.report.QHConfig;

import java.io.Closeable;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

public final class UploadLock implements Closeable {
    /**
     * Maps each path to its Semaphore. No entry is ever removed, so every instance for one path
     * shares one permit for the life of the process.
     */
    private static HashMap semaphores = new HashMap();

    private String path;
    private Semaphore semaphore;
    private RandomAccessFile file = null;
    private FileChannel channel = null;
    private FileLock lock = null;
    private boolean lockEnabled = false;
    /**
     * Built once from the first caller's app key and reused for every later path.
     */
    private static String lockDir = "";

    private UploadLock(String path) {
        this.path = path;
        // Level 4 turns off the file lock, leaving only the in-process semaphore.
        this.lockEnabled = !QHConfig.isPerformanceLevel(4);
        open();
    }

    /**
     * For example, packageName "foo" gives "<filesDir>/<appKey>/dcsdk/foo.lock", with
     * "DEFAULT_APPKEY" used when the app key is empty.
     */
    public static String getLockFilePath(Context context, String packageName) {
        String filePath;
        String key = CommonUtil.getAppKey(context);
        if (TextUtils.isEmpty(key)) {
            key = "DEFAULT_APPKEY";
        }
        if (TextUtils.isEmpty(lockDir)) {
            lockDir = context.getFilesDir().getPath() + File.separator + key + File.separator + "dcsdk";
            FileUtils.ensureDirectory(lockDir);
        }

        filePath = lockDir + File.separator + packageName + ".lock";
        return filePath;
    }

    public static UploadLock createLock(Context context, String packageName) {
        return UploadLock.create(getLockFilePath(context, packageName));
    }

    public static synchronized UploadLock create(String path) {
        return new UploadLock(path);
    }

    /**
     * A failure to open leaves channel null; tryLock and lock call open again before using it.
     */
    private void open() {
        if (semaphores.containsKey(path)) {
            semaphore = (Semaphore) semaphores.get(path);
        } else {
            semaphore = new Semaphore(1);
            semaphores.put(path, semaphore);
        }

        if (this.lockEnabled) {
            try {
                File lockFile = new File(path);
                if (!lockFile.getParentFile().exists()) {
                    lockFile.getParentFile().mkdirs();
                }
                if (!lockFile.exists()) {
                    try {
                        lockFile.createNewFile();
                    } catch (Throwable t) {
                        CommonUtil.logWarn("FL", "", t);
                    }
                }
                file = new RandomAccessFile(path, "rw");
                channel = file.getChannel();
             } catch (Throwable t) {
                CommonUtil.logWarn("FL", "", t);
            }
        }
    }

    /**
     * Waits for the permit with no timeout; only the file lock is tried without waiting. Returns
     * false when the channel cannot be opened, when another process holds the lock (tryLock
     * returns null), or when FileChannel.tryLock throws, for example because this process already
     * holds an overlapping lock. The permit stays taken even when false is returned, so the caller
     * must still call unlock.
     */
    public boolean tryLock() {
        boolean ret = true;
        try {
            semaphore.acquire();
            if (this.lockEnabled) {
                CommonUtil.log("FL", "tryLock");
                // 空指针异常
                if (channel == null) {
                    open();
                }

                // FileLock 未捕获异常
                try {
                    if (channel == null) {
                        ret = false;
                    } else {
                        lock =  channel.tryLock();
                        ret = lock != null ? true : false;
                    }
                } catch (Throwable throwable) {
                    ret = false;
                }
            }
        } catch (Exception e) {
            // An InterruptedException from acquire leaves this method unchecked through
            // rethrowUnchecked.
            throw rethrowUnchecked(e);
        }
        return ret;
    }

    /**
     * Blocks until both the permit and the file lock are held. If the channel is still null after
     * open, channel.lock throws, and the permit is given back before the exception is rethrown.
     */
    public void lock() {
        try {
            semaphore.acquire();
            if (this.lockEnabled) {
                synchronized (this.semaphore) {
                    CommonUtil.log("FL", "lock");
                    // FileLock使用；失败时先归还许可再抛出
                    try {
                        if (channel == null) {
                            open();
                        }
                        lock = channel.lock();
                    } catch (Exception t) {
                        semaphore.release();
                        throw t;
                    }
                }
            }
        } catch (Exception e) {
            throw rethrowUnchecked(e);
        }
    }

    public void unlock() {
        synchronized (semaphore) {
            if (this.lockEnabled) {
                // 空指针异常OK
                if (lock != null) {
                    CommonUtil.log("FL", "unlock");
                    try {
                        lock.release();
                        lock = null;
                    } catch (Throwable t) {

                    }
                }
            }
            // The file lock goes first, so the next holder of the permit finds it free. Releasing
            // only at zero permits keeps a repeated unlock from lifting the count above 1.
            if (semaphore.availablePermits() == 0) {
                semaphore.release();
            }
        }
    }

    /**
     * Closing the channel also releases any FileLock taken through it; the semaphore permit is not
     * touched.
     */
    public synchronized void close() {
        if (this.lockEnabled) {
            if (channel != null) {
                CommonUtil.log("FL", "close");
                try {
                    channel.close();
                    channel = null;
                } catch (Throwable t) {

                }
            }
            if (file != null) {
                try {
                    file.close();
                    file = null;
                } catch (Throwable t) {

                }
            }
        }
    }

    protected void finalize() throws Throwable {
        super.finalize();
        this.close();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the checked exception escapes
        // without a throws clause and the callers' own throw is never reached.
        throw (T) thrown;
    }
}
