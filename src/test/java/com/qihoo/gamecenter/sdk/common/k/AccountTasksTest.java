package com.qihoo.gamecenter.sdk.common.k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.login.plugin.config.PluginSettings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.AccountApiServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTasksTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AccountApiServer.start().register("tok1", new JSONObject().put("qid", "1001").put("nick", "Ann"),
                new JSONObject().put("mobile", "139****0000"));
    }

    /** Runs the task and gives the reply that reached the callback on the main thread. */
    private String run(BaseAsyncTask task, String... params) throws Exception {
        final String[] reply = {null};
        final Thread[] thread = {null};
        task.start(new ResultCallback() {
            @Override
            public void handleResult(String result, Context context) {
                reply[0] = result;
                thread[0] = Thread.currentThread();
            }
        }, params);
        for (long end = System.currentTimeMillis() + 10000; thread[0] == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Looper.getMainLooper().getThread(), thread[0]);
        return reply[0];
    }

    @Test
    public void userInfoAndSecurityInfoComeFromTheSignedQuery() throws Exception {
        PluginSettings.setAccessToken("tok1");
        JSONObject user = new JSONObject(run(new UserInfoTask(context)));
        assertEquals(0, user.getInt("error_code"));
        assertEquals("1001", user.getJSONObject("content").getString("qid"));

        JSONObject security = new JSONObject(run(new SecurityInfoTask(context), "1001"));
        assertEquals("139****0000", security.getJSONObject("content").getString("mobile"));
    }

    @Test
    public void anAccountApiErrorIsShownThroughShowError() throws Exception {
        PluginSettings.setAccessToken("expired");
        final String[] reply = {null};
        new UserInfoTask(context).start(new TaskResultHandler() {
            @Override
            public void handleResult(String result, Context context) {
                reply[0] = result;
                super.handleResult(result, context);
            }
        });
        for (long end = System.currentTimeMillis() + 10000; reply[0] == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals("access token is invalid", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertTrue(reply[0].contains("4010201"));
    }
}
