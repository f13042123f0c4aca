package com.qihoo.antispam.holmes.interfaces;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts the encrypted form of plain into out, which is what gets uploaded.
 */
public interface EncryptDataBuilder {
    void buildEncryptData(Context context, JSONObject plain, JSONObject out) throws JSONException;
}
