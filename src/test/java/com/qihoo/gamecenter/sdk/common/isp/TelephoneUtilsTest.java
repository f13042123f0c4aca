package com.qihoo.gamecenter.sdk.common.isp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class TelephoneUtilsTest {
    private Activity activity;
    private TelephonyManager telephony;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
        shadowOf(telephony).setDataEnabled(true);
        connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private int readySim(String simOperator) {
        shadowOf(telephony).setSimOperator(simOperator);
        return TelephoneUtils.isReadySim(activity);
    }

    @Test
    public void isReadySimNamesTheOperatorOfAReadySimWithMobileData() {
        assertEquals(TelephoneUtils.SIM_CHINA_MOBILE, readySim("46000"));
        assertEquals(TelephoneUtils.SIM_CHINA_UNICOM, readySim("46009"));
        assertEquals(TelephoneUtils.SIM_CT_ACCOUNT, readySim("46011"));

        shadowOf(telephony).setNetworkOperator("46001");
        assertEquals(TelephoneUtils.SIM_CHINA_UNICOM, readySim("46099"));
        shadowOf(telephony).setNetworkOperator("");
        shadowOf(telephony).setSubscriberId("460031234567890");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(TelephoneUtils.SIM_CT_ACCOUNT, readySim("46099"));
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(TelephoneUtils.SIM_OTHER_OR_UNKOWN, readySim("46099"));
    }

    @Test
    public void isReadySimIsUnknownWithoutSimOrMobileData() {
        assertEquals(TelephoneUtils.SIM_OTHER_OR_UNKOWN, readySim(""));
        assertFalse(TelephoneUtils.hasSim(activity));
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_PIN_REQUIRED);
        assertEquals(TelephoneUtils.SIM_OTHER_OR_UNKOWN, readySim("46000"));
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        assertTrue(TelephoneUtils.hasSim(activity));
        shadowOf(telephony).setDataEnabled(false);
        assertFalse(TelephoneUtils.isMobileEnableReflex(activity));
        assertEquals(TelephoneUtils.SIM_OTHER_OR_UNKOWN, readySim("46000"));
    }

    @Test
    public void networkStateAndAirplaneMode() {
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(TelephoneUtils.isWiFiEnable(activity));
        assertTrue(TelephoneUtils.isAllEnable(activity));
        shadowOf(telephony).setDataEnabled(false);
        assertFalse(TelephoneUtils.isAllEnable(activity));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(TelephoneUtils.isWiFiEnable(activity));

        shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, TelephoneUtils.getSimGprsState(activity));

        assertFalse(TelephoneUtils.isAirModeOn(activity));
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(TelephoneUtils.isAirModeOn(activity));
        assertFalse(TelephoneUtils.isAirModeOn(null));
    }
}
