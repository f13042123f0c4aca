package com.qihoo.gamecenter.sdk.common.data;

import com.qihoo.gamecenter.sdk.common.session.SessionData;

/**
 * The signed-in account's own profile, as the session holds it.
 */
public class AccountData {

    public static String getAvatar() {
        return SessionData.getAvatarUrl();
    }

    public static String getNickname() {
        return SessionData.getNickname();
    }
}
