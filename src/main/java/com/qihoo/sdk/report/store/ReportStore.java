package com.qihoo.sdk.report.store;

import android.content.Context;

import com.qihoo.qpush.report.QHStatAgent;
import com.qihoo.sdk.report.config.ControlFlag;
import com.qihoo.sdk.report.header.CommonUtil;
import com.qihoo.sdk.report.header.FileUtils;
import com.qihoo.sdk.report.header.PrefsStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The report data of each process. Records collect in an open package per process
 * ({"header": ..., "type": ..., "event": [...], ...}); store() writes the open packages to the
 * package folder, one gzip file each, where the uploader reads them oldest first.
 */
public final class ReportStore {
    private final File folder;
    private final Map<String, JSONObject> open = new HashMap<String, JSONObject>();
    private File current;

    ReportStore(Context context) {
        folder = new File(FileUtils.getDataDir(context), "packages");
        folder.mkdirs();
    }

    private synchronized JSONObject openPackage(String process) {
        JSONObject pkg = open.get(process);
        if (pkg == null) {
            pkg = new JSONObject();
            open.put(process, pkg);
        }
        return pkg;
    }

    /** Starts a package under a new header of the given type (1 start-up, 3 new session, 0 on). */
    public synchronized void storeData(Context ctx, String process, JSONObject header, long type, QHStatAgent.DataUploadLevel level) {
        if (open.containsKey(process)) {
            write(open.remove(process));
        }
        try {
            openPackage(process).put("header", header).put("type", type);
        } catch (Exception e) {
            CommonUtil.logError("ReportStore", "storeData", e);
        }
    }

    public synchronized void storeRecord(Context ctx, String process, String kind, JSONObject record, QHStatAgent.DataUploadLevel level) {
        try {
            JSONObject pkg = openPackage(process);
            if (!pkg.has(kind)) {
                pkg.put(kind, new JSONArray());
            }
            pkg.getJSONArray(kind).put(record);
        } catch (Exception e) {
            CommonUtil.logError("ReportStore", "storeRecord", e);
        }
    }

    public void storeException(Context ctx, String process, String kind, String data, JSONObject stats, QHStatAgent.DataUploadLevel level) {
        try {
            storeRecord(ctx, process, kind, new JSONObject(stats == null ? "{}" : stats.toString()).put("data", data), level);
        } catch (Exception e) {
            CommonUtil.logError("ReportStore", "storeException", e);
        }
    }

    /** Writes every open package to the package folder. */
    public synchronized void store() {
        for (JSONObject pkg : open.values()) {
            write(pkg);
        }
        open.clear();
    }

    private void write(JSONObject pkg) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(folder, System.nanoTime() + ".pkg"));
            out.write(CommonUtil.gzip(pkg.toString()));
        } catch (Exception e) {
            CommonUtil.logError("ReportStore", "write", e);
        } finally {
            CommonUtil.closeQuietly(out);
        }
    }

    private File[] packages() {
        File[] files = folder.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /** The oldest stored package (gzip), or no bytes when none is left. */
    public synchronized byte[] readNextPackage(Context ctx) {
        File[] files = packages();
        current = files.length == 0 ? null : files[0];
        if (current == null) {
            return new byte[0];
        }
        try {
            return Files.readAllBytes(current.toPath());
        } catch (Exception e) {
            CommonUtil.logError("ReportStore", "readNextPackage", e);
            return new byte[0];
        }
    }

    /** Removes the package that was read last (it has been dealt with); false if that fails. */
    public synchronized boolean isReady() {
        return current == null || current.delete() || !current.exists();
    }

    /** Drops every stored package. */
    public synchronized void deleteFile() {
        for (File file : packages()) {
            file.delete();
        }
    }

    /** True while anything waits for upload, stored or open. */
    public synchronized boolean canUpload(Context ctx) {
        return packages().length > 0 || !open.isEmpty();
    }

    public void setConfig(Context ctx, String name, String value) {
        PrefsStore.setPref(ctx, name, value);
    }

    public void setControlFlag(Context ctx, String reason, ControlFlag flag) {
        CommonUtil.logInfo("ReportStore", "control flag set: " + reason);
    }
}
