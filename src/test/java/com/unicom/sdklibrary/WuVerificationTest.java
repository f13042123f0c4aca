package com.unicom.sdklibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import app.util.LoadingDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import standin.OperatorAuthServer;
import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class WuVerificationTest {
    private Activity activity;
    private ConnectivityManager connectivity;
    private TelephonyManager telephony;
    private final Set<ConnectivityManager.NetworkCallback> served = new HashSet<>();

    /** The cellular network that the device hands out: here, plain sockets on this machine. */
    static class CellularNetwork extends Network {
        CellularNetwork() {
            super(101);
        }

        @Override
        public URLConnection openConnection(URL url) throws IOException {
            return url.openConnection();
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        OperatorAuthServer.start("13012345678").register("app1", "secret1",
                activity.getPackageManager().getNameForUid(android.os.Binder.getCallingUid()));
        telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
        shadowOf(telephony).setDataEnabled(true);
        connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        WuVerification.initialized = false;
        WuVerification.accessCode = null;
        WuVerification.maskMobile = null;
        WuVerification.retryCount = 0;
    }

    /** Makes the call, hands each network it requests the cellular network, and gives its answer. */
    private JSONObject answer(Consumer<ResultListener> call) throws Exception {
        final String[] answer = {null};
        call.accept(result -> answer[0] = result);
        for (long end = System.currentTimeMillis() + 10000; answer[0] == null && System.currentTimeMillis() < end; ) {
            for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
                if (served.add(callback)) {
                    callback.onAvailable(new CellularNetwork());
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no answer", answer[0]);
        return new JSONObject(answer[0]);
    }

    private JSONObject init(String clientId) throws Exception {
        return answer(listener -> WuVerification.getInstance().init(activity, "secret1", clientId, listener));
    }

    @Test
    public void initFetchesTheConfig() throws Exception {
        JSONObject result = init("app1");
        assertEquals("000000", result.getString("code"));
        assertEquals("0", result.getString("respCode"));
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void refusedConfigFailsInitAndLeavesRequestsWithoutConfig() throws Exception {
        assertEquals("200001", init("unknown").getString("code"));
        JSONObject preLogin = answer(listener -> WuVerification.getInstance().preLogin(activity, 5000, listener));
        assertEquals("100002", preLogin.getString("code"));
    }

    @Test
    public void preLoginGivesTheMaskedNumberAndThenChecksTheKeptCode() throws Exception {
        init("app1");
        JSONObject first = answer(listener -> WuVerification.getInstance().preLogin(activity, 5000, listener));
        assertEquals("000000", first.getString("code"));
        assertEquals("130****5678", first.getString("maskMobile"));
        assertEquals("4G", first.getString("netType"));
        String code = WuVerification.accessCode;

        JSONObject again = answer(listener -> WuVerification.getInstance().preLogin(activity, 5000, listener));
        assertEquals("130****5678", again.getString("maskMobile"));
        assertEquals(code, WuVerification.accessCode);

        WebStandIn.serve("auth.example", exchange -> WebStandIn.reply(exchange, 500, ""));
        JSONObject failed = answer(listener -> WuVerification.getInstance().preLogin(activity, 5000, listener));
        assertEquals("100003", failed.getString("code"));
    }

    @Test
    public void loginGivesTheTokenBehindTheLoadingDialog() throws Exception {
        init("app1");
        JSONObject result = answer(listener -> WuVerification.getInstance().login(activity, 5000, listener));
        assertEquals("000000", result.getString("code"));
        assertFalse(result.getString("accessToken").isEmpty());
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loginWithAnUnknownAccessCodeRetriesWithANewOne() throws Exception {
        init("app1");
        WuVerification.accessCode = "unknown";
        JSONObject result = answer(listener -> WuVerification.getInstance().login(activity, 5000, listener));
        assertEquals("000000", result.getString("code"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(WuVerification.accessCode);
        assertEquals("130****5678", WuVerification.maskMobile);
    }

    @Test
    public void mobileVerifyGivesTheTokenAndNetworkType() throws Exception {
        init("app1");
        JSONObject result = answer(listener -> WuVerification.getInstance().mobileVerify(activity, 5000, listener));
        assertEquals("000000", result.getString("code"));
        assertFalse(result.getString("accessToken").isEmpty());
        assertEquals("4G", result.getString("netType"));
    }

    @Test
    public void noSimOrMobileDataOffFailsWithoutAskingForTheNetwork() throws Exception {
        init("app1");
        int requests = shadowOf(connectivity).getNetworkCallbacks().size();
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        JSONObject noSim = answer(listener -> WuVerification.getInstance().mobileVerify(activity, 5000, listener));
        assertEquals("100004", noSim.getString("code"));

        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setDataEnabled(false);
        JSONObject noData = answer(listener -> WuVerification.getInstance().mobileVerify(activity, 5000, listener));
        assertEquals("100004", noData.getString("code"));
        Thread.sleep(200);
        assertEquals(requests, shadowOf(connectivity).getNetworkCallbacks().size());

        shadowOf(telephony).setDataEnabled(true);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            JSONObject wifiOnly = answer(listener -> WuVerification.getInstance().mobileVerify(activity, 5000, listener));
            assertEquals("100004", wifiOnly.getString("code"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
