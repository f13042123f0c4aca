package verify.sdk.support;

import com.unicom.sdklibrary.WuVerification;

/**
 * Fetches the app's configuration (request type 1004).
 */
public class InitTask implements Runnable {
    @Override
    public void run() {
        WuVerification.requestNet(WuVerification.context, 5000, 1004);
    }
}
