package com.qihoo.gamecenter.sdk.suspend.personal;

/**
 * One entry of the personal centre: the page it opens and how.
 */
public class ModuleItem {
    String key;
    String value;
    String packName;
    String activityName;
    int functionCode;
    String appName;
    String sms;
    String name;
    String icon;

    public void setKey(String value) {
        key = value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setPackName(String value) {
        packName = value;
    }

    public void setActivityName(String value) {
        activityName = value;
    }

    public void setFunctionCode(int value) {
        functionCode = value;
    }

    public void setAppName(String value) {
        appName = value;
    }

    public void setSms(String value) {
        sms = value;
    }

    public void setName(String value) {
        name = value;
    }

    public void setIcon(String value) {
        icon = value;
    }
}
