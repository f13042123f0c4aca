package com.qihoo.antispam.holmes.core;

import android.content.Context;

import com.qihoo.antispam.holmes.interfaces.EncryptDataBuilder;
import com.qihoo.antispam.security.CipherUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encrypts the profile with AES under the cloud config's aes_key, as "data" (Base64). Without a
 * key nothing is added.
 */
public class CipherDataBuilder implements EncryptDataBuilder {

    @Override
    public void buildEncryptData(Context context, JSONObject plain, JSONObject out) throws JSONException {
        byte[] data = CipherUtils.encrypt(plain.toString(), CloudConfigManager.aesKey);
        out.putOpt("data", data == null ? null : new String(data));
    }
}
