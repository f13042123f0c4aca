/*
 * Shows toasts with a custom-styled TextView at a chosen gravity. Every public method funnels into
 * showToastWithGravity, which builds the view, picks a vertical offset from the gravity and shows
 * the toast. The other methods only fix the duration, the gravity or both.
 */
package com.qihoo.gamecenter.sdk.common.l;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.common.c.DrawableFactory;

public class Toaster {

  public static void showToastWithGravity(Context context, String msg, int duration, int gravity) {
    Logger.log("ToastUtil", "Going to toast: ", msg);
    try{
    	
	    // A null context or an empty message shows nothing.
	    if (null != context && !TextUtils.isEmpty(msg)) {
	      Toast toastView = new Toast(context);
	      final int padding = UiUtils.dpToPx(context, 10.0f);
	      String backColor = "";
	      int textColor = 0xFF109CDC;
	      TextView tv = new TextView(context);
	      tv.setGravity(Gravity.CENTER_HORIZONTAL);
	      tv.setTextColor(textColor);
	      tv.setBackgroundDrawable(DrawableFactory.createDrawable(context, backColor, -1073741810));
	      // padding is 10dp, so the sides get 30dp, the top 5dp and the bottom 8dp.
	      tv.setPadding(padding * 3, UiUtils.dpToPx(context, 5.0f), padding * 3, UiUtils.dpToPx(context, 8.0f));
	      // The size is converted to pixels here and set with COMPLEX_UNIT_PX, so it is not scaled
	      // a second time.
	      tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.spToPx(context, 13.3f));
	      toastView.setView(tv);
	      tv.setText(msg);
	

	      // toast 偏移
	      int offsetX = 0;
	      int offsetY = 0;

	      // Compared with ==, so only an exact TOP or BOTTOM gets an offset; a combined value such
	      // as TOP | CENTER_HORIZONTAL stays at 0.
	      if (gravity == Gravity.TOP) {
	        offsetY = UiUtils.dpToPx(context, 80.0f);
	      } else if (gravity == Gravity.BOTTOM) {
	        // One fifth of the screen height, e.g. 384 px on a display 1920 px tall.
	        offsetY = context.getResources().getDisplayMetrics().heightPixels / 5; // 距离底部高度
	      }

	      toastView.setGravity(gravity, offsetX, offsetY);
	      toastView.setDuration(duration);
	      toastView.show();
	      
	    }  
    }catch(Throwable e){
    	// Any failure is printed and logged rather than thrown to the caller.
    	e.printStackTrace();
    	Logger.log("ToastUtil", "Going111: ", e.getMessage());
    }
  }

  public static void showToast(Context context, String msg) {
    // A short toast at the bottom.
    showBottomToast(context, msg, Toast.LENGTH_SHORT);
  }

  public static void showBottomToast(Context context, String msg, int duration) {
    showToastWithGravity(context, msg, duration, Gravity.BOTTOM);
  }

  public static void showTopToast(Context context, String msg) {
    showTopToastWithDuration(context, msg, Toast.LENGTH_SHORT);
  }

  public static void showTopToastWithDuration(Context context, String msg, int duration) {
    showToastWithGravity(context, msg, duration, Gravity.TOP);
  }

  public static void showToastAtGravity(Context context, String msg, int gravity) {
    showToastWithGravity(context, msg, Toast.LENGTH_SHORT, gravity);
  }


}
