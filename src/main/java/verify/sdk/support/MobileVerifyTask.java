package verify.sdk.support;

import android.content.Context;

import com.unicom.sdklibrary.WuVerification;

/**
 * Number check (request type 1003).
 */
public class MobileVerifyTask implements Runnable {
    private final Context context;
    private final int timeout;

    public MobileVerifyTask(Context context, int timeout) {
        this.context = context;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        WuVerification.requestNet(context, timeout, 1003);
    }
}
