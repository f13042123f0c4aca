package verify.sdk.support;

import android.content.Context;

import com.unicom.sdklibrary.WuVerification;

/**
 * Pre-login: 1001 asks for a new access code, 1005 checks the cached one.
 */
public class PreLoginTask implements Runnable {
    private final Context context;
    private final int timeout;
    private final int type;

    public PreLoginTask(Context context, int timeout, int type) {
        this.context = context;
        this.timeout = timeout;
        this.type = type;
    }

    @Override
    public void run() {
        WuVerification.requestNet(context, timeout, type);
    }
}
