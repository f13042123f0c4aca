/*
 * Static facade over SessionData: most getters and setters pass straight through. The qid is also
 * written to preferences under a fixed key, and two load flags exist only in this class's memory.
 * saveQid writes the qid to both places, but loadQid reads only the stored preference.
 * clearSession wipes SessionData and then puts known values back into the token and name fields.
 */
package com.qihoo.gamecenter.sdk.login.plugin.config;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.session.SessionData;

public final class PluginSettings {
    /**
     * Plain static flags that are never persisted, so they start as false again in each new
     * process.
     */
    private static boolean dataLoaded = false;
    private static boolean qidLoaded = false;

    public static String[] getAccountList() {
        return SessionData.getAccountList();
    }

    public static String getAccessToken() {
        return SessionData.getAccessToken();
    }

    /**
     * After the wipe, the token ends as null and the id and name fields end as empty strings,
     * whatever SessionData.clear leaves behind.
     */
    public static void clearSession() {
        SessionData.clear();
        setAccessToken(null);
        setUserId("");
        setUsername("");
        setNickname("");
    }

    public static void setAccessToken(String accessToken) {
        SessionData.setAccessToken(accessToken);
    }

    /**
     * Uses the same preference key that loadQid reads, so the value can be read back after the
     * in-memory session is gone.
     */
    public static void saveQid(Context context, String qid) {
        SessionData.setQid(qid);
        PrefUtils.putString(context, "gamecenter_sdk_plugin_key_qid", qid);
    }

    public static String getSessionKey() {
        return SessionData.getSessionKey();
    }

    /**
     * Reads only the stored preference and not SessionData, so a qid set elsewhere without saveQid
     * is not seen here.
     */
    public static String loadQid(Context context) {
        return PrefUtils.getString(context, "gamecenter_sdk_plugin_key_qid");
    }

    public static void setRememberLogin(boolean isRemember) {
        SessionData.setRememberLogin(isRemember);
    }

    public static boolean isLoggedIn() {
        return SessionData.isLoggedIn();
    }

    public static void setAutoLogin(boolean isAutoLogin) {
        SessionData.setAutoLogin(isAutoLogin);
    }

    public static boolean isLoginVerified() {
        return SessionData.isLoginVerified();
    }

    public static void setUserId(String uid) {
        SessionData.setUserId(uid);
    }

    public static String getLoginType() {
        return SessionData.getLoginType();
    }

    public static void setUsername(String username) {
        SessionData.setUsername(username);
    }

    public static String getSessionId() {
        return SessionData.getSessionId();
    }

    public static void setNickname(String nickname) {
        SessionData.setNickname(nickname);
    }

    public static String getClientId() {
        return SessionData.getClientId();
    }

    public static void setAvatarUrl(String avatarUrl) {
        SessionData.setAvatarUrl(avatarUrl);
    }

    public static String getTicket() {
        return SessionData.getTicket();
    }

    public static void setLoginStatus(int status) {
        SessionData.setLoginStatus(status);
    }

    public static String getDeviceId() {
        return SessionData.getDeviceId();
    }

    public static void setDataLoaded(boolean loaded) {
        dataLoaded = loaded;
    }

    public static void setQidLoaded(boolean loaded) {
        qidLoaded = loaded;
    }

    public static boolean isQidLoaded() {
        return qidLoaded;
    }
}
