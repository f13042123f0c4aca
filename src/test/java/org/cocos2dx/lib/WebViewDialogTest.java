package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewDialogTest {

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void showsTheUrlAndTheCloseButtonCancels() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] cancels = {0};
        WebViewDialogListener listener = new WebViewDialogListener() {
            public void onComplete(Bundle values) { }
            public void onWebViewException(Exception e) { }
            public void onCancel() { cancels[0]++; }
            public void onError(Exception e) { }
        };
        WebViewDialog dialog = new WebViewDialog(activity, "http://127.0.0.1/page", listener);
        dialog.show();

        View decor = dialog.getWindow().getDecorView();
        WebView webView = find(decor, WebView.class);
        assertNotNull(webView);
        assertEquals("http://127.0.0.1/page", shadowOf(webView).getLastLoadedUrl());
        assertTrue(dialog.isShowing());

        find(decor, Button.class).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, cancels[0]);

        dialog.show();
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(2, cancels[0]);
    }

    @Test
    public void setDialogSizeResizesTheShowingDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewDialog dialog = new WebViewDialog(activity, "http://127.0.0.1/page", null);
        dialog.show();
        dialog.setDialogSize();

        int width = dialog.getWindow().getWindowManager().getDefaultDisplay().getWidth();
        assertEquals(width * 9 / 10, dialog.getWindow().getAttributes().width);
        assertTrue(dialog.isShowing());
    }
}
