package com.qihoo.sdk.report.store;

import android.content.Context;

final class StoreFactory {
    private static Context context;

    static void initialize(Context ctx) {
        context = ctx.getApplicationContext();
    }

    static ReportStore createStore() {
        return new ReportStore(context);
    }
}
