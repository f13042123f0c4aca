package com.qihoo.pushsdk.cx;

import android.content.Context;
import android.content.Intent;

import com.qihoo.manufacturer.PushMessageModel;
import com.qihoo.pushsdk.PushService;
import com.qihoo.pushsdk.QPushMessageReceiver;

/**
 * The app's side of the push service: the alias under which the device takes pushes. The push
 * service sends it to the server; whether it was taken is told to the app's receiver
 * (key_on_set_alias), and an alias set without a connection is not taken.
 */
public class PushClientAgent {
    private static final PushClientAgent instance = new PushClientAgent();
    private volatile String alias;

    public static PushClientAgent getInstance() {
        return instance;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(Context context, String alias) {
        this.alias = alias;
        send(context, alias);
    }

    public void unsetAlias(Context context) {
        this.alias = null;
        send(context, null);
    }

    private void send(Context context, String alias) {
        PushService service = PushService.current();
        if (service != null && service.isConnected()) {
            service.setAlias(alias);
        } else {
            aliasChanged(context, alias, false);
        }
    }

    /** Tells the app's receiver the alias and whether it was taken. */
    public void aliasChanged(Context context, String alias, boolean success) {
        PushMessageModel model = new PushMessageModel();
        model.messageSource = "qihoo";
        model.alias = alias;
        model.aliasSuccess = success;
        QPushInnerService.enqueue(context, new PushTask(new QPushMessageReceiver(),
                new Intent().putExtra("key_message_type", "key_on_set_alias").putExtra("key_message", model)));
    }
}
