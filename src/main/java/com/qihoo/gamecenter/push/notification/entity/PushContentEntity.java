package com.qihoo.gamecenter.push.notification.entity;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A game push: {"title", "content", "iconUrl", "webviewUrl", "payload"} with its push id.
 */
public class PushContentEntity {
    private String pushId;
    private String title;
    private String content;
    private String rawContent;
    private String iconUrl;
    private String iconPath;
    private String webviewUrl;
    private String payload;

    /** The push in json, or null when json is not a JSON object. */
    public static PushContentEntity parse(String pushId, String json) {
        try {
            JSONObject object = new JSONObject(json);
            PushContentEntity entity = new PushContentEntity();
            entity.pushId = pushId;
            entity.rawContent = json;
            entity.title = object.optString("title", null);
            entity.content = object.optString("content", null);
            entity.iconUrl = object.optString("iconUrl", null);
            entity.webviewUrl = object.optString("webviewUrl", null);
            entity.payload = object.optString("payload", null);
            return entity;
        } catch (Exception e) {
            return null;
        }
    }

    /** The push of a message (its id and content). */
    public static PushContentEntity fromMessage(String messageId, String content) {
        return parse(messageId, content);
    }

    /** A push can be shown when it has an id, a title and a content. */
    public boolean isValid(Context context) {
        return !TextUtils.isEmpty(pushId) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(content);
    }

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getRawContent() {
        return rawContent;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getWebviewUrl() {
        return webviewUrl;
    }

    public String getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "PushContentEntity[" + pushId + "] " + rawContent;
    }
}
