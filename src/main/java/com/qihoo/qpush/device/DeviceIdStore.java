/*
 * Keeps one device identifier mirrored across several storage places and decides which stored copy
 * to trust. Sources are added with addSource and ordered by sortSources so higher priority comes
 * first; getId then reads them in list order and caches the first non-empty value, while setId
 * caches a new value and pushes it to every source. Each source's write re-reads its current value
 * first and replaces it only when it is empty, or when the source was built with overwrite set and
 * the stored value differs. getAllIds reports each source's current value under its key, and
 * isQueryDue limits a query to once per four hours per id type.
 */
package com.qihoo.qpush.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DeviceIdStore {
	// 上次使用的deviceId
	private String cachedId = null;
	/**
	 * Holds IdSource objects; getId and setId walk it in its current order, which follows priority
	 * only after sortSources has run.
	 */
	private List sources = new LinkedList();

    // 添加标识来源
    synchronized void addSource(IdSource source) {
        this.sources.add(source);
    }

    // 按优先级从高到低排序
    void sortSources() {
        Collections.sort(this.sources, new Comparator() {
            @Override
            public int compare(Object first, Object second) {
                return this.compareSources((IdSource) first, (IdSource) second);
            }

            public int compareSources(IdSource first, IdSource second) {
                // Descending priority: with the sources shown this orders shared prefs (4), then
                // settings (3), then sdcard (2), so getId prefers the shared prefs copy.
                return second.priority - first.priority;
            }
        });
    }

    boolean isQueryDue(Context context, DeviceIdentifier.IdType type) {
        long lastTime = DeviceIdentifier.readLongPref(context, "LastTime_" + type.name(), 0L);
        // 14400000 ms is 4 hours; a missing timestamp defaults to 0, so a type that was never
        // recorded is always due.
        return System.currentTimeMillis() - lastTime >= 14400000L;
    }

    /**
     * 获取设备唯一标识
     */
    synchronized String getId() {
        // Once a non-empty id is cached, no source is read again until setId replaces it.
        if (this.cachedId == null) {
            Iterator iterator = this.sources.iterator();
            while(iterator.hasNext()) {
                IdSource source = (IdSource)iterator.next();

                try {
                    String id = source.read();
                    // Null and empty reads fall through to the next source, and a source that
                    // throws is skipped the same way.
                    if (!TextUtils.isEmpty(id)) {
                        this.cachedId = id;
                        break;
                    }
                } catch (Exception e) {
                }
            }

            // When no source has a value, cachedId stays null and "" is returned, so the next call
            // tries every source again.
            return this.cachedId == null ? "" : this.cachedId;
        } else {
            return this.cachedId;
        }
    }

    synchronized Map getAllIds() {
        HashMap result = new HashMap();
        Iterator iterator = this.sources.iterator();

        while(iterator.hasNext()) {
            IdSource source = (IdSource)iterator.next();

            try {
                String id = source.read();
                // Null or empty reads map to "", but a source that throws gets no entry at all;
                // sources sharing a key keep only the last one's value.
                if (TextUtils.isEmpty(id)) {
                    result.put(source.key, "");
                } else {
                    result.put(source.key, id);
                }
            } catch (Exception e) {
            }
        }

        return result;
    }

    synchronized void setId(String value) {
        // Null or empty values are ignored, leaving the cache and every source untouched.
        if (value != null && value.length() != 0) {
            this.cachedId = value;
            Iterator iterator = this.sources.iterator();

            while(iterator.hasNext()) {
            	IdSource source = (IdSource)iterator.next();

                try {
                    // Each source decides whether to replace its stored copy; a failure in one
                    // source does not stop writing to the rest.
                    source.write(this.cachedId);
                } catch (Exception e) {
                }
            }
        }

    }
    
    /**
     * The Id Source
     */
    abstract static class IdSource implements Comparable {

        int priority = 0; // 优先级 越大优先级越高

        public String key = null;
        /**
         * Last value seen by read(); each write() re-reads into it before comparing with the new
         * id.
         */
        String value = null;
        Context context;
        /**
         * When false, write only fills an empty slot and never replaces an existing id.
         */
        boolean overwrite;

        private IdSource() {
        }

        @Override
        public int compareTo(Object o) {
            // Same descending order as sortSources; any object that is not an IdSource compares as
            // equal.
            return o instanceof IdSource ? ((IdSource)o).priority - this.priority : 0;
        }

        public abstract String read();

        public abstract boolean write(String deviceId);
    }

    /**
     * 从SDCARD读取(或写到)文件
     */
    static class SdcardSource extends IdSource {
        private final String filePath;
        private final String fileGroup;

        SdcardSource(boolean overwrite, String filePath, String fileGroup) {
            this.filePath = filePath;
            this.fileGroup = fileGroup;
            this.overwrite = overwrite;
            this.priority = 2; // 优先级
            this.key = "sdcard";
        }

        @Override
        public boolean write(String deviceId) {
            this.read();
            // Example: stored "A" and new "B" is written only when overwrite is true; an empty
            // stored value is always replaced.
            if (TextUtils.isEmpty(this.value) || this.overwrite && !this.value.equals(deviceId)) {

                try {
                    // Without a group the whole file holds the id; with one, the id is stored
                    // under that name in a JSON object that other groups can share.
                    if (TextUtils.isEmpty(this.fileGroup)) {
                        FileUtils.writeFile(this.filePath, deviceId);
                    } else {
                        FileUtils.writeJsonValue(this.filePath, this.fileGroup, deviceId);
                    }

                    return true;
                } catch (Exception e) {
                }
            }

            return false;
        }

        @Override
        public String read() {
            try {
                if (TextUtils.isEmpty(this.fileGroup)) {
                    this.value = FileUtils.readFile(this.filePath);
                } else {
                    this.value = FileUtils.readJsonValue(this.filePath, this.fileGroup);
                }
            } catch (Exception e) {
                // A failing read returns "" here but leaves this.value at its previous content.
                return "";
            }

            return this.value;
        }

    }

    /**
     * 从系统设置读取（或写的到）值
     * */
	static class SettingsSource extends IdSource {
		private final String settingKey;

		SettingsSource(Context context, boolean overwrite, String settingKey) {
			this.overwrite = overwrite;
			this.context = context;
			this.priority = 3; // 优先级
			this.settingKey = settingKey;
			this.key = "setting";
		}

		@Override
		public boolean write(String deviceId) {
			this.read();
			if (TextUtils.isEmpty(this.value) || this.overwrite
					&& !this.value.equals(deviceId)) {
				// The put result is not checked, so true only means a write was attempted; any
				// exception goes back to setId, which ignores it.
				Settings.System.putString(
						this.context.getContentResolver(), this.settingKey,
						deviceId);
				return true;
			} else {
				return false;
			}
		}

		@Override
		public String read() {
			try {
				this.value = Settings.System.getString(
						this.context.getContentResolver(), this.settingKey);
			} catch (Exception e) {
			}

			return this.value;
		}
	}

    /**
     * 从sharepreference保存
     */
    static class SharedPrefSource extends IdSource {
        private final String prefKey;
        private final int prefMode;

        SharedPrefSource(Context context, boolean overwrite, String prefKey) {
            this.overwrite = overwrite;
            this.context = context;
            this.priority = 4; // 优先级
            this.prefKey = prefKey;
            this.key = "sharedpref";
            this.prefMode = Context.MODE_PRIVATE;
        }

        @Override
        public boolean write(String deviceId) {
            this.read();
            if (TextUtils.isEmpty(this.value) || this.overwrite && !this.value.equals(deviceId)) {
                // Uses the same "QH_DeviceSDK" preference file as read(); commit writes
                // synchronously and its success is returned.
                android.content.SharedPreferences.Editor editor = this.context.getSharedPreferences("QH_DeviceSDK", this.prefMode).edit();
                editor.putString(this.prefKey, deviceId);
                return editor.commit();
            } else {
                return false;
            }
        }

        @Override
        public String read() {
            android.content.SharedPreferences prefs = this.context.getSharedPreferences("QH_DeviceSDK", this.prefMode);
            // A missing key yields "", so this source never returns null.
            this.value = prefs.getString(this.prefKey, "");
            return this.value;
        }


    }


}
