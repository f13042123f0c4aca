/*
 * Stand-in for the telecom operator's one-tap login SDK (its CtAuth entry), a sign-in service.
 * Not that SDK: requestPreLogin answers, on the main thread, as the operator would for the SIM
 * that the device reports: a masked number, an access code and a gateway authorization for a
 * ready telecom SIM with mobile data on, or an error otherwise. Called members only.
 */
package cn.com.chinatelecom.account.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

public class CtAuth {
    private static final List<String> TELECOM_OPERATORS = Arrays.asList("46003", "46005", "46011");
    private static final CtAuth instance = new CtAuth();
    private final SecureRandom random = new SecureRandom();
    private Context context;

    public static CtAuth getInstance() {
        return instance;
    }

    public void init(Context context, String appId, String appKey, CtSetting setting) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            throw new IllegalArgumentException("appId and appKey are required");
        }
        this.context = context.getApplicationContext();
    }

    public void requestPreLogin(CtSetting setting, final ResultListener listener) {
        final String answer = preLogin().toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(answer);
            }
        });
    }

    private JSONObject preLogin() {
        try {
            if (context == null) {
                return new JSONObject().put("result", 80102).put("msg", "not initialised");
            }
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony.getSimState() != TelephonyManager.SIM_STATE_READY
                    || !TELECOM_OPERATORS.contains(telephony.getSimOperator())) {
                return new JSONObject().put("result", 80800).put("msg", "no telecom SIM");
            }
            if (!telephony.isDataEnabled()) {
                return new JSONObject().put("result", 80801).put("msg", "mobile data is off");
            }
            String number = String.valueOf(telephony.getLine1Number());
            String masked = number.length() < 7 ? number
                    : number.substring(0, 3) + "****" + number.substring(number.length() - 4);
            return new JSONObject().put("result", 0).put("msg", "success").put("data", new JSONObject()
                    .put("number", masked)
                    .put("accessCode", new BigInteger(96, random).toString(16))
                    .put("gwAuth", new BigInteger(64, random).toString(16)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
