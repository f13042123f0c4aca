package com.qihoo.sdk.report.startup;

import android.content.Context;

/**
 * A way of sending a report body to the server.
 */
interface Protocol {
    SendResult send(Context context, String data);

    int getType();
}
