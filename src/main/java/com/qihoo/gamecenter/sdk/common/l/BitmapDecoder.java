package com.qihoo.gamecenter.sdk.common.l;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDecoder {

    /** Decodes a picture file; without keepOpacity it is decoded without alpha (RGB_565). */
    public static Bitmap decode(String path, boolean keepOpacity) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = keepOpacity ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(path, options);
    }
}
