package com.qihoo.pushsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qihoo.manufacturer.PushMessageModel;
import com.qihoo.pushsdk.cx.PushTask;
import com.qihoo.pushsdk.cx.QPushInnerService;
import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.tests.GameHost;
import org.cocos2dx.tests.R;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushAppTest {
    private Application app;
    private NotificationManager notifications;
    private HttpServer icons;
    private String iconBase;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        icons = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        icons.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        icons.start();
        iconBase = "http://127.0.0.1:" + icons.getAddress().getPort();
    }

    @After
    public void tearDown() {
        icons.stop(0);
    }

    private static PushMessageModel model(String id, String content, int laterAction, String jumpData) {
        PushMessageModel model = new PushMessageModel();
        model.messageId = id;
        model.content = content;
        model.messageSource = "qihoo";
        model.laterAction = laterAction;
        model.jumpData = jumpData;
        model.token = "tk1";
        return model;
    }

    private void deliver(String type, PushMessageModel model) {
        app.sendBroadcast(new Intent(app, QPushMessageReceiver.class).putExtra("key_message_type", type).putExtra("key_message", model));
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            GameHost.runStartedServices();
        }
    }

    private List<String> uiMessages() {
        List<String> messages = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((app.getPackageName() + ".action.updateUI").equals(intent.getAction())) {
                assertEquals(app.getPackageName(), intent.getPackage());
                messages.add(intent.getStringExtra("msg"));
            }
        }
        return messages;
    }

    @Test
    public void eachMessageTypeReachesItsCallbackAndTheUi() throws Exception {
        deliver("key_on_connected", model("m0", null, 0, null));
        deliver("key_on_token", model("m1", null, 0, null));
        deliver("key_on_disconnected", model("m2", null, 0, null));
        StatsWait.until(() -> uiMessages().contains("qihoo  set-alias :org.cocos2dx.tests  Fail"));
        List<String> ui = uiMessages();
        assertEquals("onConnected", ui.get(0));
        assertTrue(ui.toString(), ui.contains("qihootk1\n") && ui.contains("onDisconnected"));

        Intent through = new Intent().putExtra("key_message_type", "key_receive_through_message")
                .putExtra("key_message", model("m3", "plain", 0, null));
        QPushInnerService.enqueue(app, new PushTask(new QPushMessageReceiver(), through));
        GameHost.runStartedServices();
        StatsWait.until(() -> uiMessages().toString().contains("messageId:m3"));
    }

    @Test
    public void laterActionsOpenWhatTheyName() {
        deliver("other", model("a1", null, 1, null));
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                shadowOf(app).getNextStartedActivity().getComponent());
        deliver("other", model("a2", null, 2, "com.qihoo.gamecenter.sdk.activity.ContainerActivity"));
        assertEquals("com.qihoo.gamecenter.sdk.activity.ContainerActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        deliver("other", model("a3", null, 3, "https://games.example/news"));
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://games.example/news"), web.getData());
        deliver("other", model("a4", null, 4, null));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static int notifyId(Context context, String pushId) {
        return Math.abs((context.getPackageName() + ".push.notification.id." + pushId).hashCode());
    }

    private Notification shown(String pushId) throws Exception {
        StatsWait.until(() -> shadowOf(notifications).getNotification(notifyId(app, pushId)) != null);
        return shadowOf(notifications).getNotification(notifyId(app, pushId));
    }

    private String push(String title, String icon, String url) throws Exception {
        return new JSONObject().put("title", title).put("content", "Gold for you").put("iconUrl", icon)
                .put("webviewUrl", url).toString();
    }

    private int iconResource(Notification notification) {
        View view = notification.contentView.apply(app, new FrameLayout(app));
        ImageView icon = view.findViewById(R.id.puchIconImg);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aPassThroughPushBecomesAGameNotificationThatWakesTheScreen() throws Exception {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        deliver("key_receive_through_message", model("p1", push("Event", iconBase + "/icon.png", "https://games.example/e1"), 0, null));
        Notification notification = shown("p1");
        assertEquals("360_game_push_org.cocos2dx.tests", notification.getChannelId());
        assertEquals(R.layout.push_sdk_icon_text_view, notification.contentView.getLayoutId());
        assertTrue(iconResource(notification) != R.drawable.qihoo360_a_orange_icon);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        deliver("key_receive_through_message", model("p2", push("No icon", iconBase + "/missing.png", null), 0, null));
        assertEquals(R.drawable.qihoo360_a_orange_icon, iconResource(shown("p2")));
    }

    @Test
    public void invalidEmptyOrDisabledPushesShowNothing() throws Exception {
        deliver("key_receive_through_message", model("x1", "not json", 0, null));
        deliver("key_receive_through_message", model("x2", "{}", 0, null));
        shadowOf(notifications).setNotificationsEnabled(false);
        deliver("key_receive_through_message", model("x3", push("Off", "", null), 0, null));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aClickReachesHandleClickWithTheIntentThatOnExtraBuilds() throws Exception {
        deliver("key_receive_through_message", model("c1", push("Click me", "", "https://games.example/c1"), 0, null));
        ShadowLog.clear();
        assertTrue(shadowOf(shown("c1").contentIntent).isImmutable());
        shown("c1").contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        String clicks = ShadowLog.getLogsForTag("DoPushNotificationReceiver").toString();
        assertTrue(clicks, clicks.contains("pushid:c1") && clicks.contains("showPushPname:org.cocos2dx.tests"));
        assertTrue(clicks.contains("webviewUrl:null"));
        assertNull(shadowOf(app).getNextStartedActivity());

        ShadowLog.clear();
        Intent extra = new Intent().putExtra("key_message_type", "key_on_extra")
                .putExtra("key_message", model("c3", push("Again", "", null), 0, null));
        QPushInnerService.enqueue(app, new PushTask(new QPushMessageReceiver(), extra));
        StatsWait.until(() -> ShadowLog.getLogsForTag("DoPushNotificationReceiver").toString().contains("pushid:c3"));

        Intent opened = new Intent().putExtra("push.webview.url", "https://games.example/c2").putExtra("pushid", "c2")
                .putExtra("push.notification.pkg.pname", app.getPackageName());
        new com.qihoo.gamecenter.push.notification.PushClickReceiver().handleClick(app, opened, true);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(2049, page.getIntExtra("function_code", 0));
        assertEquals("https://games.example/c2", page.getStringExtra("page_url"));
        assertEquals("c2", page.getStringExtra("id"));
        assertEquals("1", page.getStringExtra("fromPush"));
    }

    /** Waits for the push part's threads while the main looper keeps running. */
    static final class StatsWait {
        static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
            for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                GameHost.runStartedServices();
            }
        }
    }
}
