package com.qihoo.gamecenter.sdk.suspend.personal;

/**
 * The signed-in user as the personal centre shows it.
 */
public class UserInfo {
    String qid;
    String nick;
    String avatar;
    String avatarLarge;
    String wordScore;
    String wordInvite;
    String mobile;
    int vipLevel;
    String vipUrl;
    String memberIcon;
    String memberUrl;
    String paidMemberIcon;
    String paidMemberUrl;

    public void setQid(String value) {
        qid = value;
    }

    public void setNick(String value) {
        nick = value;
    }

    public void setAvatar(String value) {
        avatar = value;
    }

    public void setAvatarLarge(String value) {
        avatarLarge = value;
    }

    public void setWordScore(String value) {
        wordScore = value;
    }

    public void setWordInvite(String value) {
        wordInvite = value;
    }

    public void setMobile(String value) {
        mobile = value;
    }

    public void setVipLevel(int value) {
        vipLevel = value;
    }

    public void setVipUrl(String value) {
        vipUrl = value;
    }

    public void setMemberIcon(String value) {
        memberIcon = value;
    }

    public void setMemberUrl(String value) {
        memberUrl = value;
    }

    public void setPaidMemberIcon(String value) {
        paidMemberIcon = value;
    }

    public void setPaidMemberUrl(String value) {
        paidMemberUrl = value;
    }
}
