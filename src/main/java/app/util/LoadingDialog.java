/*
 * Shows a full-screen modal dialog with a progress layout and an optional message. dismissDialog
 * closes whichever dialog the static instance field holds and then clears it. The back key is
 * routed to that static method and consumed. Other cancellations show a short "cancel" toast
 * through a weakly held context.
 */
package app.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.unicom.sdklibrary.R;

import java.lang.ref.WeakReference;

public class LoadingDialog extends Dialog implements DialogInterface.OnCancelListener, DialogInterface.OnKeyListener {
    /**
     * Being volatile, a value written on one thread is seen by the others. dismissDialog reads
     * this field and sets it back to null.
     */
    public static volatile LoadingDialog instance = null;
    public WeakReference<Context> contextRef = new WeakReference<>(null);

    public LoadingDialog(Context context, CharSequence message) {
        super(context, R.style.CustomProgressDialog);
        this.contextRef = new WeakReference<>(context);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_custom_progress, null);
        TextView tv_message = contentView.findViewById(R.id.tv_message);
        // A null or empty message keeps whatever text the layout defines.
        if (!TextUtils.isEmpty(message)) {
            tv_message.setText(message);
        }
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.addContentView(contentView, layout);
        this.setOnKeyListener(this);
        this.setOnCancelListener(this);
    }

    public static void dismissDialog() {
        if (instance != null && instance.isShowing()) {
            instance.dismiss();
        }
        instance = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Context context = contextRef.get();
        if (context != null) {
            Toast.makeText(context, "cancel", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean flag = false;
        // 拦截back键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismissDialog();
            flag = true;
        }
        return flag;
    }
}
