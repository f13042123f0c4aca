/*
 * Shares decoded background bitmaps by key with reference counting. getBitmap decodes from a file
 * path and getBitmapFromStream from a caller's stream. On a hit both return the cached bitmap and
 * add one reference; on a miss they decode, cache with one reference and return. recycleBitmap
 * drops one reference and recycles and removes the bitmap at zero, so every successful get needs a
 * matching recycle. currentFile is a separate shared value that is only stored and read.
 */
package com.qihoo.gamecenter.sdk.common.l;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.HashMap;

/**
 * 背景图的Manager
 */
public class BackgroundBitmapCache {
    
    /** 
     * 对 bitmap的缓存. 
     */
    private static HashMap<String, CacheEntry> bitmapCache = new HashMap<String, CacheEntry>();
    
    /**
     * refCount counts outstanding gets for the key; bitmap is set to null once recycled.
     */
    private static class CacheEntry {
        
        public Bitmap bitmap;
        
        public int refCount;
        
        CacheEntry() {
            bitmap = null;
            refCount = 0;
        }
    }
    
    public static Bitmap getBitmap(String file){
        Logger.log("UIBackgroundBitmapManager", "getBitmap Entry! file = ", file);
        CacheEntry entry = null;
        
        Bitmap result = null;
        // An empty path returns null without touching the cache.
        if(TextUtils.isEmpty(file)){
            return result;
        }else{
            //先看bitmapCache中有没有
            if(bitmapCache.containsKey(file)){
                entry = bitmapCache.get(file);
                if(entry != null){
                    result = entry.bitmap;
                    entry.refCount++;
                }                
            }
            // Reached on a miss or when the cached entry has no bitmap; a failed decode caches
            // nothing and returns null.
            if(result == null){
                //从sdcard中decode
                if(!TextUtils.isEmpty(file)){
                    result = decodeFile(file , false);
                    if(null != result){
                        entry = new CacheEntry();
                        entry.bitmap = result;
                        entry.refCount++;
                        // Two calls for the same path decode once and leave refCount at 2.
                        bitmapCache.put(file, entry);
                    }
                }
            }
        
        }
        
        return result;
    }


    public static Bitmap getBitmapFromStream(String file, InputStream is){
        Logger.log("UIBackgroundBitmapManager", "getAssetsBitmap entry! name = ", file);
        CacheEntry entry = null;
        
        Bitmap result = null;
        // The stream is read only on a cache miss and is not closed here, so the caller owns it.
        if(TextUtils.isEmpty(file) || is == null){
            return result;
        }else{
            //先看bitmapCache中有没有
            if(bitmapCache.containsKey(file)){
                entry = bitmapCache.get(file);
                if(entry != null){
                    result = entry.bitmap;
                    entry.refCount++;
                }                
            }
            if(result == null){
                result = decodeStream(is);
                if(null != result){
                    entry = new CacheEntry();
                    entry.bitmap = result;
                    entry.refCount++;
                    // The key is the given name, not the stream, so a later call with the same
                    // name returns this bitmap whatever stream it passes.
                    bitmapCache.put(file, entry);
                }
            }

        }
        
        return result;
    }
    
    
    private static Bitmap decodeStream(InputStream is){
        Logger.log("UIBackgroundBitmapManager", "decodeFromStream entry!");
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap result = null;
        try{
            // Catching Throwable also turns errors such as OutOfMemoryError into a null result.
            result = BitmapFactory.decodeStream(is, null, options);
        }catch(Throwable e){
            Logger.error("UIBackgroundBitmapManager", "decode from Stream error!", e);
            e.printStackTrace();
        }
        if(result == null){
            Logger.log("UIBackgroundBitmapManager", "decode from stream failed");
        }
        return result;
    }
    
    private static Bitmap decodeFile(String path, boolean isKeepOpacity){
        Logger.log("UIBackgroundBitmapManager", "decodeFromFile Entry! path = ", path);
        Bitmap result = null;
        try {
            // getBitmap always passes false for isKeepOpacity.
            result = BitmapDecoder.decode(path, isKeepOpacity);
        } catch (Throwable e) {
            Logger.error("UIBackgroundBitmapManager", "getBitmap error", e);
        } 
        if(result == null){
            Logger.log("UIBackgroundBitmapManager", "decode failed");
        }
        return result;
    }

    /**
     *
     * 如果RefCount == 0, 则从cache中清理掉 并 recycle  
     */
    public static void recycleBitmap(String file){
        Logger.log("UIBackgroundBitmapManager", "recycleBitmap file = ", file);
        CacheEntry entry = null;
        // Empty or unknown keys are ignored.
        if(TextUtils.isEmpty(file)){
            return;
        }
        //从bitmapCache中获取
        if(bitmapCache.containsKey(file)){
            entry = bitmapCache.get(file);
            if(entry != null){
                entry.refCount--;
                // Continuing the example, the first recycle leaves refCount 1; the second reaches
                // 0, recycles the bitmap and removes the entry, so callers must not use the bitmap
                // after their last recycle.
                if(entry.refCount <= 0){ //不存在引用了, recycle它
                    if(null != entry.bitmap && !entry.bitmap.isRecycled()){
                        entry.bitmap.recycle();
                        entry.bitmap = null;
                    }
                    bitmapCache.remove(file);
                }
            }
        }
     
    }
    
    private static String currentFile = null;
    
    public static void setCurrentFile(String s) {
    	currentFile = s;
    }
    
    public static String getCurrentFile() {
    	return currentFile;
    }

}
