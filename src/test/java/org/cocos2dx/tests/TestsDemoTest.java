package org.cocos2dx.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TestsDemoTest {
    private GameHost host;

    @Before
    public void start() {
        host = new GameHost();
    }

    @After
    public void stop() {
        host.close();
        ContainerActivity.setPaid(false);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void startBindsTheSdkAndTheLifecycleReachesIt() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof WXApplication);
        assertSame(host.game.get(), TestsDemo.mDemo);
        assertTrue(host.output().contains("TestsDemo::onResume()"));

        host.game.pause().stop().restart().start().resume();
        Matrix.onSdkRequest(258, "");
        host.settle();
        assertEquals(258, host.screenCode());
        host.click("Cancel");

        host.game.pause().stop().destroy();
        Matrix.onSdkRequest(258, "");
        host.settle();
        assertNull(host.screen());
    }

    @Test
    public void loginReachesTheGameOnTheNextFrame() {
        TestsDemo.openQudaoLoginWindow();
        host.settle();
        assertTrue(host.output().contains("native enterMieshiLogin(\"\")"));
        assertEquals(257, host.screenCode());

        host.type("alice").click("Log in");
        assertNull(host.screen());
        assertTrue(host.output().contains("native qudaoSdkLoginSuccess(\"at-alice\", \"\", \"\")"));
    }

    @Test
    public void cancelledLoginAndLoginWithoutTokenReachNoNativeCode() {
        TestsDemo.openQudaoLoginWindow();
        host.settle().click("Cancel");
        assertNull(ShadowToast.getTextOfLatestToast());

        TestsDemo.openQudaoLoginWindow();
        host.settle().type("").click("Log in");
        assertEquals("get access_token failed!", ShadowToast.getTextOfLatestToast());
        assertFalse(host.output().contains("qudaoSdkLoginSuccess"));
    }

    @Test
    public void accountSwitchFromTheGameAndFromTheSettingsScreen() {
        TestsDemo.openQudaoLogout();
        host.settle();
        assertEquals(258, host.screenCode());
        host.type("bob").click("Log in");
        assertTrue(host.output().contains("native qudaoSdkLoginSuccess(\"at-bob\", \"\", \"\")"));

        host.game.get().doSdkSettings(true);
        host.settle().click("Switch account");
        assertEquals(258, host.screenCode());
        host.type("carol").click("Log in");
        assertTrue(host.output().contains("native qudaoSdkLoginSuccess(\"at-carol\", \"\", \"\")"));
    }

    private final List<String> payAnswers = new ArrayList<>();

    private Bundle pay(String serial) {
        final IDispatcherCallback real = host.game.get().mPayCallback;
        host.game.get().mPayCallback = new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                payAnswers.add(data);
                real.onFinished(data);
            }
        };
        TestsDemo.setParms(bytes("42"), bytes("tok"));
        TestsDemo.openQudaoChongzhi(bytes(serial), 6, bytes("r1"), bytes("Role"), bytes("100"), bytes("2"), bytes("9"), bytes("Party"), bytes("S1"));
        host.settle();
        return host.screen() == null ? null : host.screen().getIntent().getExtras();
    }

    @Test
    public void paymentOpensThePayScreenAndTheAnswerComesBack() throws Exception {
        Bundle bundle = pay("order7@http://127.0.0.1/notify##Gems");
        assertEquals(1025, bundle.getInt("function_code"));
        assertEquals("order7", bundle.getString("app_order_id"));
        assertEquals("http://127.0.0.1/notify", bundle.getString("notify_uri"));
        assertEquals("tok", bundle.getString("access_token"));
        assertEquals("42", bundle.getString("qihoo_user_id"));
        assertEquals("6", bundle.getString("amount"));
        assertEquals("1", bundle.getString("rate"));
        assertEquals("Gems", bundle.getString("product_name"));

        host.click("Pay");
        assertEquals(1, payAnswers.size());
        assertTrue(new JSONObject(payAnswers.get(0)).getInt("error_code") != 0);
    }

    @Test
    public void paymentWithoutProductUsesRateFiftyAndEmptySerialStops() {
        Bundle bundle = pay("order8@http://127.0.0.1/notify");
        assertEquals("50", bundle.getString("rate"));
        assertEquals("忘仙银两", bundle.getString("product_name"));
        host.click("Cancel");

        assertNull(pay(""));
        assertTrue(payAnswers.size() == 1);
    }

    @Test
    public void quitKeepsTheGameForZeroAndEndsItForTwo() {
        host.game.get().exit360SDK();
        host.settle();
        assertEquals(2050, host.screenCode());
        host.click("Close");
        assertFalse(host.game.get().isFinishing());

        host.game.get().exit360SDK();
        host.settle();
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        String exit = null;
        try {
            host.click("Quit");
        } catch (Throwable e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                exit = t.getMessage();
            }
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals("exit 0", exit);
        assertTrue(host.game.get().isFinishing());
    }

    @Test
    public void exitWithoutDialogFinishesTheGame() {
        host.game.get().a360SDKexit();
        host.settle();
        assertNull(host.screen());
        assertTrue(host.game.get().isFinishing());
    }

    @Test
    public void settingsHideTheSystemUiWhenClosed() {
        host.game.get().doSdkSettings(true);
        host.settle();
        assertEquals(2053, host.screenCode());
        View decor = host.game.get().getWindow().getDecorView();
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        host.click("Close");
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void miguTradeStartsTheOtherAppWithTheToken() {
        TestsDemo.jumpToMiguTrade(bytes("mt"));
        host.settle();
        assertEquals("com.migu.wangx.EntryActivity", host.outside.get(0).getComponent().getClassName());
        assertEquals("mt", host.outside.get(0).getSerializableExtra("token"));
    }

    @Test
    public void codesWithoutWorkOpenNothing() {
        TestsDemo.installAlipay();
        TestsDemo.sqageAlipay(bytes("o"));
        TestsDemo.qudaoSdkCheckClientVersion();
        TestsDemo.openPlatForm();
        host.settle();
        assertNull(host.screen());
        assertTrue(host.outside.isEmpty());
        assertFalse(host.output().contains("native "));
    }
}
