package com.qihoo.gamecenter.sdk.common.f;

import android.content.Context;

public class InfoFactory {

    public static InfoBean create(Context context) {
        return new InfoBean();
    }
}
