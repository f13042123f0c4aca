package com.qihoo.gamecenter.sdk.common.session;

import android.text.TextUtils;

/**
 * The signed-in account of this process. What the login hands over is kept here; the values that
 * no code of this app sets stay null.
 */
public class SessionData {
    private static String[] accountList;
    private static String accessToken;
    private static String qid;
    private static String sessionKey;
    private static String userId;
    private static String username;
    private static String nickname;
    private static String avatarUrl;
    private static String loginType;
    private static String sessionId;
    private static String clientId;
    private static String ticket;
    private static String deviceId;
    private static int loginStatus;
    private static boolean rememberLogin;
    private static boolean autoLogin;

    /** Forgets the signed-in account. */
    public static synchronized void clear() {
        accessToken = null;
        qid = null;
        sessionKey = null;
        userId = null;
        username = null;
        nickname = null;
        avatarUrl = null;
        loginType = null;
        sessionId = null;
        ticket = null;
        loginStatus = 0;
    }

    public static String[] getAccountList() {
        return accountList;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static void setAccessToken(String token) {
        accessToken = token;
    }

    public static void setQid(String id) {
        qid = id;
    }

    public static String getSessionKey() {
        return sessionKey;
    }

    public static void setRememberLogin(boolean remember) {
        rememberLogin = remember;
    }

    /** Signed in: the session holds an access token. */
    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(accessToken);
    }

    public static void setAutoLogin(boolean auto) {
        autoLogin = auto;
    }

    /** The server has confirmed the login (login status 1). */
    public static boolean isLoginVerified() {
        return loginStatus == 1;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static String getLoginType() {
        return loginType;
    }

    public static void setUsername(String name) {
        username = name;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static String getNickname() {
        return nickname;
    }

    public static void setNickname(String name) {
        nickname = name;
    }

    public static String getClientId() {
        return clientId;
    }

    public static String getAvatarUrl() {
        return avatarUrl;
    }

    public static void setAvatarUrl(String url) {
        avatarUrl = url;
    }

    public static String getTicket() {
        return ticket;
    }

    public static void setLoginStatus(int status) {
        loginStatus = status;
    }

    public static String getDeviceId() {
        return deviceId;
    }
}
