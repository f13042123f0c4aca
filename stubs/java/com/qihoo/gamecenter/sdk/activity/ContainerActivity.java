/*
 * Stand-in for the game centre's screens: sign-in, payment, quit, settings and the pages that
 * other parts open. Not the SDK: each function_code gets a plain form whose buttons answer
 * Matrix with the JSON that the game reads. As a billing stand-in it answers unpaid unless a
 * test has called setPaid(true).
 */
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.json.JSONException;
import org.json.JSONObject;

public class ContainerActivity extends Activity {
    private static boolean sPaid;

    private LinearLayout mLayout;

    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = new LinearLayout(this);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(mLayout);
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        int code = extras.getInt("function_code");
        switch (code) {
            case 257:
            case 258:
                text(code == 257 ? "Sign in" : "Switch account");
                final EditText account = new EditText(this);
                account.setHint("Account");
                mLayout.addView(account);
                button("Log in", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = account.getText().toString().trim();
                        answer(name.isEmpty() ? json("errno", 4010201, "errmsg", "no account")
                                : json("errno", 0, "data", json("access_token", "at-" + name, "name", name)));
                    }
                });
                button("Cancel", json("errno", -1));
                break;
            case 1025:
                text("Pay: " + extras.getString("product_name"));
                text("Amount: " + extras.getString("amount"));
                text("Order: " + extras.getString("app_order_id"));
                button("Pay", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        answer(sPaid ? json("error_code", 0, "error_msg", "paid")
                                : json("error_code", 1, "error_msg", "unpaid"));
                    }
                });
                button("Cancel", json("error_code", -1, "error_msg", "cancelled"));
                break;
            case 2050:
                text("Quit the game?");
                String[] labels = {"Close", "Keep playing", "Quit"};
                for (int i = 0; i < labels.length; i++) {
                    button(labels[i], json("which", i, "label", labels[i]));
                }
                break;
            case 2053:
                text("Settings");
                button("Switch account", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Matrix.onSdkRequest(258, "");
                        answer(new JSONObject());
                    }
                });
                button("Close", new JSONObject());
                break;
            default:
                text("function_code " + code);
                if (!TextUtils.isEmpty(extras.getString("page_url"))) {
                    text(extras.getString("page_url"));
                }
                button("Close", new JSONObject());
                break;
        }
    }

    private void text(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        mLayout.addView(view);
    }

    private void button(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        mLayout.addView(button);
    }

    /** A button that answers with a fixed JSON. */
    private void button(String label, final JSONObject answer) {
        button(label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(answer);
            }
        });
    }

    private void answer(JSONObject data) {
        Matrix.onScreenResult(getIntent(), data.toString());
        finish();
    }

    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
