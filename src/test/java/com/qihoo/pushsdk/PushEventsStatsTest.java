package com.qihoo.pushsdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.qihoo.manufacturer.PushMessageModel;
import com.qihoo.qpush.report.StatsAwait;

import org.cocos2dx.tests.GameHost;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StatsHost;
import standin.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class PushEventsStatsTest {
    private static StatsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StatsHost.start();
    }

    @Test
    public void eachDispatchedMessageIsReportedThroughQDas() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PushMessageModel model = new PushMessageModel();
        model.messageId = "m9";
        model.messageSource = "qihoo";
        model.content = "plain";
        app.sendBroadcast(new Intent(app, QPushMessageReceiver.class)
                .putExtra("key_message_type", "key_receive_through_message").putExtra("key_message", model));
        StatsAwait.until("the push event", () -> StatsHost.event(server, "key_receive_through_message") != null);
        GameHost.runStartedServices();
        JSONObject attrs = StatsHost.event(server, "key_receive_through_message").getJSONObject("attrs");
        assertEquals("m9", attrs.getString("messageId"));
        assertEquals("qihoo", attrs.getString("sourceType"));
    }
}
