package com.qihoo.gamecenter.sdk.login.plugin.profile;

import com.qihoo.gamecenter.sdk.common.session.SessionData;

public class ProfileManager {
    private static final ProfileManager instance = new ProfileManager();

    public static ProfileManager getInstance() {
        return instance;
    }

    /** The local profile (the session's own nickname and avatar) applies while signed in. */
    public boolean isLocalProfileEnabled() {
        return SessionData.isLoggedIn();
    }
}
