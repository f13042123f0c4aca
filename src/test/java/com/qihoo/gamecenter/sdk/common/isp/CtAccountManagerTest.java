package com.qihoo.gamecenter.sdk.common.isp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.utils.DebugConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CtAccountManagerTest {
    private Application app;
    private TelephonyManager telephony;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperator("46003");
        shadowOf(telephony).setLine1Number("18912345678");
        shadowOf(telephony).setDataEnabled(true);
    }

    @Test
    public void initRefusesEmptyArgumentsWithAToastInDebugMode() {
        DebugConfig.isDebug = true;
        try {
            assertFalse(CtAccountManager.init(app, "", "key"));
            assertEquals("电信参数异常，请检查参数", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        } finally {
            DebugConfig.isDebug = false;
        }
        assertTrue(CtAccountManager.init(app, "8013", "key"));
    }

    private List<Object> login() {
        final List<Object> answer = new ArrayList<>();
        CtAccountManager.login(app, new ICallback() {
            @Override
            public void onCallback(boolean success, String number, String accessCode, String gwAuth, String errorMsg, int errorCode) {
                answer.addAll(Arrays.asList(success, number, accessCode, gwAuth, errorMsg, errorCode));
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    @Test
    public void loginGivesTheNumberAndAccessCodeForATelecomSimAndFailsWithoutOne() {
        CtAccountManager.init(app, "8013", "key");
        List<Object> answer = login();
        assertEquals(true, answer.get(0));
        assertEquals("189****5678", answer.get(1));
        assertFalse(((String) answer.get(2)).isEmpty());
        assertFalse(((String) answer.get(3)).isEmpty());
        assertEquals(Arrays.asList("", 0), answer.subList(4, 6));

        shadowOf(telephony).setSimOperator("46000");
        assertEquals(Arrays.<Object>asList(false, "", "", "", "电信获取token失败", 0), login());
    }
}
