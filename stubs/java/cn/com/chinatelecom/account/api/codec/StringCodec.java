/*
 * Stand-in for the telecom login SDK's text codec: Base64 text to bytes.
 */
package cn.com.chinatelecom.account.api.codec;

import android.util.Base64;

public class StringCodec {

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
