package com.qihoo.gamecenter.sdk.suspend.personal;

/**
 * One benefit offered in the personal centre.
 */
public class BenefitItem {
    String id;
    String icon;
    String title;
    String content;
    String url;
    String type;
    boolean isSuper;
    String flag;

    public void setId(String value) {
        id = value;
    }

    public void setIcon(String value) {
        icon = value;
    }

    public void setTitle(String value) {
        title = value;
    }

    public void setContent(String value) {
        content = value;
    }

    public void setUrl(String value) {
        url = value;
    }

    public void setType(String value) {
        type = value;
    }

    public void setSuper(boolean value) {
        isSuper = value;
    }

    public void setFlag(String value) {
        flag = value;
    }
}
