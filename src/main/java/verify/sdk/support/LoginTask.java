package verify.sdk.support;

import android.content.Context;

import com.unicom.sdklibrary.WuVerification;

/**
 * Login (request type 1002). The progress dialog is shown first, on the main thread; the answer
 * is handled on the same handler afterwards, so it closes the dialog.
 */
public class LoginTask implements Runnable {
    private final Context context;
    private final int timeout;

    public LoginTask(Context context, int timeout) {
        this.context = context;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        WuVerification.handler.post(new Runnable() {
            @Override
            public void run() {
                WuVerification.showProgress(context, "登录中...");
            }
        });
        WuVerification.requestNet(context, timeout, 1002);
    }
}
