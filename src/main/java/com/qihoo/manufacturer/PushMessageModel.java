package com.qihoo.manufacturer;

import java.io.Serializable;

/**
 * A push message as the app's receiver gets it. laterAction says what a click does: 1 open the
 * app, 2 open the activity named by jumpData, 3 open the web page at jumpData, 4 only call back.
 */
public class PushMessageModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public String messageId;
    public String content;
    public String messageSource;
    public String title;
    public String description;
    public String jumpData;
    public String token;
    public String alias;
    public boolean aliasSuccess;
    public int laterAction;

    public PushMessageModel() {
    }
}
