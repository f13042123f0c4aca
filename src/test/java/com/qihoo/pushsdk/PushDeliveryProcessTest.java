package com.qihoo.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.cocos2dx.tests.GameHost;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushDeliveryProcessTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private boolean ui(String message) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((app.getPackageName() + ".action.updateUI").equals(intent.getAction()) && message.equals(intent.getStringExtra("msg"))) {
                return true;
            }
        }
        return false;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            GameHost.runStartedServices();
        }
    }

    @Test
    public void aMessageFromThePushServerBecomesAGameNotification() throws Exception {
        PushServer server = PushServer.start();
        PushService.current().connect("127.0.0.1", server.port);
        await(() -> ui("qihoo  set-alias :org.cocos2dx.tests  Success"));
        assertTrue(ui("onConnected"));
        assertEquals(app.getPackageName(), server.received.get(0).properties.get("pkg"));

        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("id", "s1");
        properties.put("title", "Season");
        server.push(properties, new JSONObject().put("title", "Season pass").put("content", "Now on").toString());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(notifications).size() == 1);
        await(() -> server.received.stream().anyMatch(f -> f.opCode == 4 && "s1".equals(f.properties.get("id"))));

        server.closeClient();
        await(() -> ui("onDisconnected"));
        server.stop();
    }
}
