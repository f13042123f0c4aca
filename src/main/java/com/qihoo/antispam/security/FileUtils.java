/*
 * Static helpers for file and stream I/O. Most stream helpers go through copyStream, which wraps
 * both streams in NIO channels, pumps bytes with copyChannel and closes both streams, so callers
 * hand over the streams they pass in. unzipAndPublish and the two atomic writers build their
 * output in a scratch file or directory first and then rename it into place. joinFile builds the
 * scratch path and deleteRecursively clears the old target. Reads decode bytes with the platform
 * default charset.
 */
package com.qihoo.antispam.security;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

    /**
     * Adds each child as one more path level by recursing on the rest of the array; for example
     * joinFile(new File("/a"), "b", "c") yields /a/b/c. A null base returns null, and no children
     * returns the base unchanged.
     */
    public static File joinFile(File file, String... children) {
        File res = file;
        if (res == null) return null;
        if (children.length == 0) return res;
        return joinFile(new File(res, children[0]), Arrays.copyOfRange(children, 1, children.length));
    }

    /**
     * Deletes children depth first without checking whether each child delete succeeds, then
     * returns only the result of deleting buildDir itself. That final delete fails while any child
     * remains, and returns false for a missing buildDir.
     */
    public static boolean deleteRecursively(final File buildDir) {
        // delete first
        if (buildDir.exists()) {
            // listFiles returns null for a plain file or on an I/O error, so a file argument goes
            // straight to the final delete.
            File[] entry = buildDir.listFiles();
            if (entry != null) {
                for (File f : entry) {
                    if (f.isDirectory()) {
                        deleteRecursively(f);
                    } else {
                        f.delete();
                    }
                }
            }
        }

        return buildDir.delete();
    }

    /**
     * Both streams are closed even when the copy throws, so the caller must not reuse them
     * afterwards.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        try {
            ReadableByteChannel source = Channels.newChannel(input);
            WritableByteChannel sink = Channels.newChannel(output);
            copyChannel(source, sink);
        } finally {
            closeQuietly(input, output);
        }
    }

    /**
     * Buffers the whole stream in memory, so the input size bounds memory use.
     */
    private static byte[] readAllBytes(InputStream input) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            copyStream(input, bout);
            return bout.toByteArray();
        } finally {
            closeQuietly(bout, input);
        }
    }

    /**
     * Skips null entries and swallows IOException from close, so one failing close does not stop
     * the rest.
     */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable c : closeables) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException ignore) {
                }
            }
        }
    }


    /**
     * Decodes with the platform default charset, not a fixed one.
     */
    public static String readString(InputStream input) throws IOException {
        return new String(readAllBytes(input));
    }

    /**
     * Returns null, not an empty string, when the file does not exist; other read failures are
     * thrown.
     */
    public static String readFileToString(File file) throws IOException {

        if (!file.exists()) {
            return null;
        }
        FileInputStream inputStream = new FileInputStream(file);
        try {
            return new String(readAllBytes(inputStream));
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Extracts into a fresh, uniquely named directory under the app files dir, then renames it
     * over destFile. Readers see either the old tree or the complete new one, never a partly
     * extracted tree. Failures after the work dir exists are logged and thrown as IOException.
     */
    public static void unzipAndPublish(Context context, File zipFile, File destFile) throws IOException {
        ZipFile zip = new ZipFile(zipFile);
        // A random UUID gives each call its own work directory, so separate runs do not share
        // extracted files.
        File workDir = joinFile(context.getFilesDir(), String.format("holmes-%s", UUID.randomUUID()));

        // The zip is already open here, so it is closed before throwing; later exits close it in
        // the finally block.
        if (!workDir.mkdirs()) {
            closeQuietly(zip);
            throw new IOException("unable create dir:" + workDir);
        }

        try {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                // An entry name such as ../x resolves outside workDir, fails the canonical prefix
                // check below and aborts the whole extraction; the trailing separator also rejects
                // a sibling directory whose name merely starts with workDir's name.
                File unzipFile = new File(workDir, entry.getName());
                // keep entries inside the work dir
                if (!unzipFile.getCanonicalPath().startsWith(workDir.getCanonicalPath() + File.separator))
                    throw new IOException("illegal zip entry:" + entry.getName());
                if (entry.isDirectory()) {
                    if (!unzipFile.mkdirs())
                        throw new IOException("unable create dir:" + unzipFile);
                } else {
                    File parent = unzipFile.getParentFile();
                    if (!parent.exists() && !parent.mkdirs())
                        throw new IOException("unable create dir:" + parent);
                    // copyStream closes both the entry stream and the new FileOutputStream.
                    copyStream(zip.getInputStream(entry), new FileOutputStream(unzipFile));
                }
            }

            // destFile must have a parent directory, and the rename below needs it to exist.
            if (!destFile.getParentFile().exists() && !destFile.getParentFile().mkdirs())
                throw new IOException("unable recreate dir:" + destFile);

            // The old tree is removed before the rename; if that delete fails nothing is renamed
            // and the new tree stays in workDir.
            if (destFile.exists()) {
                if (!deleteRecursively(destFile))
                    throw new IOException("unable recreate dir:" + destFile);
            }

            if (!workDir.renameTo(destFile))
                throw new IOException("unable complete publish dir:" + destFile);

        } catch (Exception ex) {
            // Every failure in the try, including the IOExceptions thrown above, is logged once
            // and rethrown wrapped with its cause.
            Logger.error(ex, "unable publish upgrade.");
            // deleteOnExit removes workDir at VM exit only if it is empty by then.
            workDir.deleteOnExit();
            throw new IOException("unable publish upgrade.", ex);
        } finally {
            closeQuietly(zip);
            // After a successful rename nothing exists at workDir, so this delete has no effect;
            // after a failure it only removes workDir if it is empty.
            workDir.delete();
        }
    }

    public static void writeStringAtomic(Context context, File dest, String str) throws IOException {
        // Encodes with the platform default charset before writing.
        writeBytesAtomic(context, dest, str.getBytes());
    }

    private static void writeBytesAtomic(Context context, File file, byte[] bytes) throws IOException {
        // A uniquely named file in the cache dir receives the bytes first, so the target file is
        // changed only by the rename.
        File workFile = File.createTempFile("holmes", null, context.getCacheDir());

        FileOutputStream fos = new FileOutputStream(workFile);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
        // The finally block deletes workFile: after a successful rename nothing is left at that
        // path, and after any failure the scratch file is discarded.
        try {
            copyStream(inputStream, fos);
            if (!workFile.renameTo(file))
                throw new IOException(String.format("unable move work file:%s to file:%s", workFile, file));
        } finally {
            //noinspection ResultOfMethodCallIgnored
            workFile.delete();
            closeQuietly(inputStream, fos);
        }
    }


    private static void copyChannel(
            ReadableByteChannel source,
            WritableByteChannel sink) throws IOException {
        // One 16 KiB direct buffer is reused for every chunk.
        ByteBuffer buf = ByteBuffer.allocateDirect(1024 * 16);
        // Each pass flips to read mode, writes what the sink accepts, then compact moves any
        // unwritten bytes to the front and returns to fill mode, so a partial write loses nothing.
        while (source.read(buf) != -1) {
            ((Buffer) buf).flip();
            sink.write(buf);
            buf.compact();
        }

        /* Drain any bytes still left in the buffer after end-of-stream. */
        ((Buffer) buf).flip();

        // Bytes left over after end-of-stream are written until none remain.
        while (buf.hasRemaining())
            sink.write(buf);
    }

    /**
     * Writes data to path plus "_temp" and renames that onto path, e.g. /x/a.bin via
     * /x/a.bin_temp. Returns the rename result, or false on any Throwable, including a path with
     * no parent directory.
     */
    public static boolean writeBytesSafely(String path, byte[] data) {
        FileOutputStream fos = null;
        try {
            File tempFile = new File(path + "_temp");
            if (!tempFile.getParentFile().exists())
                tempFile.getParentFile().mkdirs();
            if (!tempFile.exists())
                tempFile.createNewFile();

            // append false truncates a temp file left from an earlier call.
            fos = new FileOutputStream(tempFile, false);
            fos.write(data);
            fos.flush();
            return tempFile.renameTo(new File(path));
        } catch (Throwable ignore) {

        } finally {
            FileUtils.closeQuietly(fos);
        }

        return false;
    }

    /**
     * Returns an empty string both for a missing file and for a read failure, so callers cannot
     * tell these apart from an empty file.
     */
    public static String readTextFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return "";
        }

        FileInputStream in = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            in = new FileInputStream(file);
            byte[] buff = new byte[1024];
            int len = 0;
            // Reads 1 KiB at a time until read returns -1.
            while ((len = in.read(buff)) > 0) {
                out.write(buff, 0, len);
            }
            // toString decodes with the platform default charset.
            return out.toString();
        } catch (Throwable ignore) {
            // A file that cannot be read is deleted before an empty string is returned.
            file.delete();
        } finally {
            closeQuietly(in, out);
        }
        return "";
    }
}
