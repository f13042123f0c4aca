/*
 * Takes an incoming push payload and turns it into a notification request. It drops the message
 * unless the SDK version code is at least 752, a context is given and the JSON is non-empty. It
 * then parses the JSON into a PushContentEntity, stamps the push id on it and checks that it is
 * complete. It hands the entity to the shared PushNotificationManager only when pushes are
 * enabled. The isHelperPush flag changes only the log labels, not the handling.
 */
package com.qihoo.gamecenter.push;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.push.notification.PushNotificationManager;
import com.qihoo.gamecenter.push.notification.download.PushEnableChecker;
import com.qihoo.gamecenter.push.notification.entity.PushContentEntity;
import com.qihoo.gamecenter.sdk.common.SDKVersion;
import com.qihoo.gamecenter.sdk.common.l.Logger;

/**
 * ------------------------------------
 * 说明：新增Push通知业务入口。
 * ------------------------------------
 */

public class PushBizEnter {

    private final static String TAG = "GamePushBizEnter";

    /**
     * Push Receiver统一处理入口
     */
    public void handlePush(final Context context, final String pushid, final String jsonData, final boolean isHelperPush) {

        // Builds whose version code is below 752 return here before any parsing or logging takes
        // place.
        if (SDKVersion.SDK_NEW_VERSION_CODE < 752 || context == null || TextUtils.isEmpty(jsonData)) {
            return;
        }

        Logger.debug(TAG, "======= 由" + (isHelperPush ? "母体" : "插件") + "处理本次Push解析操作 (开始) =======");

        Logger.debug(TAG, "接收到来自" + (isHelperPush ? "母体" : "插件") + "的推送消息，doPush : id：" + pushid + ", data：" + jsonData);

        // A null result means the JSON could not be turned into an entity, so the message is
        // dropped with only a log line.
        PushContentEntity pushContentEntity = PushContentEntity.parse(pushid, jsonData);
        if (pushContentEntity == null) {
            Logger.debug(TAG, (isHelperPush ? "母体" : "插件") + "错误的推送JSON信息");
            Logger.debug(TAG, "======= 由" + (isHelperPush ? "母体" : "插件") + "处理本次Push解析操作 (结束1) =======");
            return;
        }

        // 保存Push的ID
        pushContentEntity.setPushId(pushid);
        Logger.debug(TAG, pushContentEntity.toString());

        // 过滤不完整的推送数据，不完整时不展示通知栏
        if (!pushContentEntity.isValid(context)) {
            Logger.debug(TAG, (isHelperPush ? "母体" : "插件") + "不完整的推送JSON信息");
            Logger.debug(TAG, "======= 由" + (isHelperPush ? "母体" : "插件") + "处理本次Push解析操作 (结束3) =======");
            return;
        }

        // Every early return above, and the disabled branch here, ends silently: no notification
        // is shown and no error reaches the caller.
        if (PushEnableChecker.isPushEnabled(context)) {
            PushNotificationManager.getManager(context).showPush(context, pushContentEntity);
            Logger.debug(TAG, "======= 由" + (isHelperPush ? "母体" : "插件") + "处理本次Push解析操作 (结束5-正常可显示通知栏) =======");
        } else {
            Logger.debug(TAG, "======= 由" + (isHelperPush ? "母体" : "插件") + "处理本次Push解析操作 (结束5) =======");
        }

    }

}
