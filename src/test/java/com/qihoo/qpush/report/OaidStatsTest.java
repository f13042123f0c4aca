package com.qihoo.qpush.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.sdk.report.header.DeviceIds;
import com.qihoo360.qos.OaidService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class OaidStatsTest {

    @Test
    public void getOaidAsksTheOaidService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.qihoo360.qos.QosService").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, OaidService.class), Robolectric.setupService(OaidService.class).onBind(intent));
        CompletableFuture<String> oaid = CompletableFuture.supplyAsync(() -> DeviceIds.getOaid(app));
        StatsAwait.until("the OAID", oaid::isDone);
        System.out.println("OAID " + oaid.get());
        assertFalse(TextUtils.isEmpty(oaid.get()));
        assertEquals(app.getSharedPreferences("msa_stand_in", 0).getString("oaid", null), oaid.get());
    }
}
