package com.qihoo.gamecenter.sdk.common.c;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.l.UiUtils;

public class DrawableFactory {

    /** A rounded background in color (a "#AARRGGBB" text), or in defaultColor when none is given. */
    public static Drawable createDrawable(Context context, String color, int defaultColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(TextUtils.isEmpty(color) ? defaultColor : Color.parseColor(color));
        drawable.setCornerRadius(UiUtils.dpToPx(context, 5.0f));
        return drawable;
    }
}
