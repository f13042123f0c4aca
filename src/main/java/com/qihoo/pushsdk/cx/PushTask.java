package com.qihoo.pushsdk.cx;

import android.content.Intent;

/**
 * A message for a receiver, handed over through QPushInnerService.
 */
public class PushTask {
    private final QPushReceiver receiver;
    private final Intent intent;

    public PushTask(QPushReceiver receiver, Intent intent) {
        this.receiver = receiver;
        this.intent = intent;
    }

    public QPushReceiver getReceiver() {
        return receiver;
    }

    public Intent getIntent() {
        return intent;
    }
}
