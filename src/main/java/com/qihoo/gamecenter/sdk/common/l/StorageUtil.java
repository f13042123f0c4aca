/*
 * Reports whether external storage is mounted and how many bytes are free on it.
 */
package com.qihoo.gamecenter.sdk.common.l;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

public final class StorageUtil {

	/**
	 * 判断sdcard是否已经挂载
	 */
	public static boolean isSdcardMounted() {
		String status = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; a read-only mount returns false.
		if(status.equals(Environment.MEDIA_MOUNTED)){
			return true;
		}
		return false;
	}
	
	/**
	 * 获取 外部存储剩余空间(sdcard)
	 */
	public static long getAvailableStorage(){
		long size = 0;
		String sdcardPath = Environment.getExternalStorageDirectory().getPath();
		if(!TextUtils.isEmpty(sdcardPath)){
			try {
				StatFs statFs = new StatFs(sdcardPath);
				long blockSize = statFs.getBlockSize();
				long availableBlocks = statFs.getAvailableBlocks();
				// Both values are long, so the product does not overflow int: 1,000,000 blocks of
				// 4,096 bytes give 4,096,000,000. Any failure returns 0.
				size = availableBlocks * blockSize;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return size;
	}
	
	
}
