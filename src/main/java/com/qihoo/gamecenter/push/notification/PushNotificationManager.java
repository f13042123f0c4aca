/*
 * Shows push messages as status-bar notifications. A single shared instance from getManager takes
 * a parsed entity in showPush and fetches its icon through IconDownloadTask when a URL is given.
 * doShowPush then builds a custom RemoteViews notification with a heads-up variant, or a
 * system-style one when the layout resource is missing, and posts it under an id derived from the
 * push id. A tap on it is sent as a broadcast to QPushMessageReceiver carrying the extras that
 * PushClickReceiver reads. If the screen is off, a timed wake lock is held and its release is
 * posted on the handler.
 */
package com.qihoo.gamecenter.push.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.qihoo.gamecenter.push.notification.download.IconDownloadListener;
import com.qihoo.gamecenter.push.notification.download.IconDownloadTask;
import com.qihoo.gamecenter.push.notification.entity.PushContentEntity;
import com.qihoo.gamecenter.sdk.common.utils.FileUtil;
import com.qihoo.gamecenter.sdk.common.l.Logger;
import com.qihoo.manufacturer.PushMessageModel;
import com.qihoo.pushsdk.QPushMessageReceiver;

import java.util.Date;

/********************************************
 * 功能说明： 负责桌面通知的显示逻辑
 ********************************************/
public class PushNotificationManager {

    /**
     * Single shared instance; it keeps the context of the call that created it, though each
     * showPush later replaces that context.
     */
    private static PushNotificationManager instance = null;

    /**
     * Milliseconds (5000) that the wake lock is held, and also the delay before the handler posts
     * its release, when a notification arrives with the screen off.
     */
    private static int screenOffDelayMillis = 5 * 1000;

    private Context context;

    private NotificationManager notificationManager = null;

    /**
     * Created on the thread that first builds the manager; messages whose obj is a
     * PushContentEntity are shown through doShowPush, and it also runs the delayed wake-lock
     * release.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null
                    && (msg.obj != null && msg.obj instanceof PushContentEntity)) {
                doShowPush((PushContentEntity) msg.obj);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The channel id is fixed here from the prefix and the package name, so package a.b gives
     * 360_game_push_a.b; the package name also serves as the channel's visible name.
     */
    private PushNotificationManager(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.context = context;
        packageName = this.context.getPackageName();
        channelId = GAME_PLATFORM_PUSH_ID + "_" + packageName;
    }

    /**
     * Creates the instance on the first call only; later calls return that instance and ignore the
     * context passed in.
     */
    public static PushNotificationManager getManager(Context context) {
        if (PushNotificationManager.instance == null) {
            PushNotificationManager.instance = new PushNotificationManager(context);
        }
        Logger.debug("PushNotificationManager", "PushNotificationManager getManager.");

        return PushNotificationManager.instance;
    }

    /**
     * 显示来自Push的信息：校验参数后先下载图标
     */
    public synchronized void showPush(Context context, PushContentEntity pushContentEntity) {
        // The caller's context replaces the stored one, so resource lookups, intents and the wake
        // lock in later steps all use it.
        this.context = context;
        if (this.context == null || notificationManager == null) {
            Logger.debug("PushNotificationManager", "invalid null params in   showNomalNotification().");
            return;
        }

        // A push id is required because both the notification id and the pending intent request
        // code are derived from it.
        if (pushContentEntity == null || TextUtils.isEmpty(pushContentEntity.getPushId())) {
            Logger.debug("PushNotificationManager", "invalid null params in   showNomalNotification().");
            return;
        }

        Logger.debug("PushNotificationManager", "prepare to download.");
        downloadIcon(pushContentEntity);
    }

    /**
     * 用于显示Push通知栏的终级方法，此处才真正调用notify进行显示通知栏逻辑
     */
    public void doShowPush(PushContentEntity pushContentEntity) {
        // The same push id always yields the same notification id, so a repeated push replaces the
        // earlier notification instead of adding a second one.
        int notifyId = getNotifyId(pushContentEntity.getPushId());
        //self-defined id
        try {
            Logger.debug("PushNotificationManager", "notifyId:", notifyId);

            Notification notification = createRemoteViewNotification(pushContentEntity, notifyId);

            if (notification == null) {
                {
                    Logger.debug("PushNotificationManager", "notification is null. doShowPush().");
                }
            } else {
                Logger.debug("PushNotificationManager", "going 2 call notify, doShowPush().");
                notificationManager.notify(notifyId, notification);


                // The screen state is read only after notify. When the screen is off, a timed wake
                // lock turns it on for screenOffDelayMillis, and a release is posted on the
                // handler after the same delay.
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                boolean isScreenOn = powerManager.isScreenOn();
                Logger.debug("PushNotificationManager", "isScreenOn: ", isScreenOn);
                if (!isScreenOn) {
                    acquireWakeLock(screenOffDelayMillis, context);
                    this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            releaseWakeLock();
                        }
                    }, screenOffDelayMillis);
                }
            }
        } catch (Exception e) {
            // Any failure while building or posting the notification is logged and swallowed, so
            // the push is lost quietly instead of crashing the caller.
            Logger.error("PushNotificationManager", e);
        } catch (Throwable e) {
            Logger.error("PushNotificationManager", e);
        }
    }

    /**
     * 下载图片
     */
    public void downloadIcon(final PushContentEntity pushContentEntity) {
        // Validity is checked again here because downloadIcon is public and may be reached without
        // going through showPush.
        if (pushContentEntity == null || !pushContentEntity.isValid(context)) {
            Logger.debug("PushNotificationManager", "param bean is invalid.  in  doDownload()");
            return;
        }

        Logger.debug("PushNotificationManager", "prepare to download icon--", pushContentEntity.getIconUrl());

        // With no icon URL, the icon path is set to empty so that the layouts use the bundled
        // drawable, and the notification is shown at once on the calling thread.
        if (TextUtils.isEmpty(pushContentEntity.getIconUrl())) {
            // 在通知栏显示并等待用户操作
            pushContentEntity.setIconPath("");
            doShowPush(pushContentEntity);
        } else {
            // Otherwise showing waits for the download. The listener stores the reported path and
            // then shows the notification; an empty or missing file makes loadBitmapFile return
            // null, and the bundled drawable is used instead.
            IconDownloadTask task = new IconDownloadTask(context, ".png", new IconDownloadListener() {

                @Override
                public void onDownloadFinished(String filepath) {
                    Logger.debug("PushNotificationManager", "download icon  finished,filepath--", filepath);
                    pushContentEntity.setIconPath(filepath);
                    doShowPush(pushContentEntity);
                }

            });
            task.execute(pushContentEntity.getIconUrl());
        }
    }

    private String packageName;
    /**
     * Set once in the constructor and reused by both notification builders when they register the
     * channel.
     */
    private String channelId;
    private static final String GAME_PLATFORM_PUSH_ID = "360_game_push";

    /**
     * 使用系统默认样式创建通知
     */
    @SuppressWarnings("deprecation")
    private Notification createNormalNotification(PushContentEntity pushContentEntity, boolean isUpdate, final int notifyId) {
        // Reached only from createRemoteViewNotification, when the custom layout resource cannot
        // be found.
        android.app.Notification.Builder builder = null;
        Notification notification = null;
        Logger.debug("PushNotificationManager", "begin to   createNormalNotification.");
        Intent openIntent = createOpenIntent(pushContentEntity);
        if (openIntent == null) {
            {
                Logger.debug("PushNotificationManager", "openIntent  is emty ,so return.");
            }
            return null;
        }
        // The request code is the notification id, and FLAG_UPDATE_CURRENT is set. A repeat of the
        // same push therefore reuses its pending intent with fresh extras, while different pushes
        // keep separate ones. FLAG_IMMUTABLE stops the extras from being changed when the intent
        // is sent.
        PendingIntent pi = PendingIntent.getBroadcast(context, notifyId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int myAppIcon = getDrawableId("qihoo360_a_orange_icon");
        builder = new Notification.Builder(context);


        builder.setContentTitle((pushContentEntity.getTitle()).trim());
        builder.setContentText((pushContentEntity.getContent()).trim());
        // A zero id means neither the named drawable nor the app icon was found, and the small
        // icon is then left unset.
        if (myAppIcon > 0) {
            builder.setSmallIcon(myAppIcon);
        }
        builder.setWhen(System.currentTimeMillis());
        builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        // The click goes to the broadcast receiver, as in the custom-layout notification.
        builder.setContentIntent(pi);

        Bitmap largeIcon = getLargeIcon(pushContentEntity, myAppIcon);
        if (largeIcon != null && !largeIcon.isRecycled()) {
            builder.setLargeIcon(largeIcon);
        }
        builder.setLargeIcon(largeIcon);

        // Channels exist only from API 26. Re-creating a channel that already exists with this id
        // does not reset the importance the user set for it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, packageName, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);

            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channelId);
        }
        notification = builder.build();
        notification.when = System.currentTimeMillis();
        notification.tickerText = pushContentEntity.getTitle();
        // 设置默认效果：闪光灯
        notification.defaults = Notification.DEFAULT_LIGHTS;

        return notification;
    }

    /**
     * Prefers the downloaded file. If that is absent or unreadable, it falls back to the drawable
     * with the given id, which must be a BitmapDrawable for the cast to succeed.
     */
    private Bitmap getLargeIcon(PushContentEntity pushContentEntity, int icon) {
        Bitmap largeIcon = loadBitmapFile(pushContentEntity.getIconPath());

        if (largeIcon == null || largeIcon.isRecycled()) {
            Drawable draw = context.getResources().getDrawable(icon);
            if (draw != null) {
                largeIcon = ((BitmapDrawable) draw).getBitmap();
            }
        }
        return largeIcon;
    }

    /**
     * 创建自定义布局的通知，包含heads-up视图；自定义布局不可用时使用系统默认样式
     */
    @SuppressWarnings("deprecation")
    private Notification createRemoteViewNotification(PushContentEntity pushContentEntity, final int notifyId) {
        Notification notification = null;
        android.app.Notification.Builder builder = null;
        RemoteViews remoteViews = null;
        RemoteViews headsUpRemoteViews = null;
        if (pushContentEntity == null) {
            Logger.debug("PushNotificationManager", "pushContentEntity  is empty, so return.");
            return null;
        }

        // A missing icon is only logged here; createRemoteViews falls back to the bundled drawable
        // on its own.
        if (TextUtils.isEmpty(pushContentEntity.getIconPath()) || !FileUtil.isFileExists(pushContentEntity.getIconPath())) {
            Logger.debug("PushNotificationManager", "当前push图片下载失败");
        }
        // The model is upper-cased so that the OPPO check further down matches whatever the case
        // of Build.MODEL.
        String model = Build.MODEL.toUpperCase();
        Intent openIntent = createOpenIntent(pushContentEntity);
        if (openIntent == null) {
            Logger.debug("PushNotificationManager", "openIntent  is emty ,so return.");
            return null;
        } else {
            PendingIntent pi = PendingIntent.getBroadcast(context, notifyId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                // The heads-up layout is optional, and without it the normal layout is reused.
                // Without the normal layout, the whole notification is built by
                // createNormalNotification instead.
                remoteViews = createRemoteViews(pushContentEntity, false);
                headsUpRemoteViews = createRemoteViews(pushContentEntity, true);
                if (remoteViews == null) {
                    Logger.debug("PushNotificationManager", "自定义push创建失败，使用系统默认资源");
                    Logger.debug("PushNotificationManager", "remoteViews  is null .");
                    return createNormalNotification(pushContentEntity, false, notifyId);
                } else if (headsUpRemoteViews == null) {
                    headsUpRemoteViews = remoteViews;
                }
            } catch (Exception e) {
                Logger.error("PushNotificationManager", e);
            }

            Logger.debug("PushNotificationManager", "begin to   createRemoteViewNotification.");

            int myAppIcon = getDrawableId("qihoo360_a_orange_icon");
            builder = new Notification.Builder(context);
            if (myAppIcon > 0) {
                notification = builder.setSmallIcon(myAppIcon).build();
            }
            builder.setWhen(System.currentTimeMillis());
            builder.setContent(remoteViews);
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
            builder.setAutoCancel(true);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and above the notification's content is public on the lock screen,
                // unlike the private visibility used by the system-style fallback.
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                builder.setFullScreenIntent(null, true);
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId, packageName, NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.enableVibration(true);

                notificationManager.createNotificationChannel(channel);
                builder.setChannelId(channelId);
            }

            notification = builder.build();
            // The heads-up view, tap intent and auto-cancel flag are set directly on the built
            // notification object, after the builder has run.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                notification.headsUpContentView = headsUpRemoteViews;
            }
            notification.contentIntent = pi;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            Logger.debug("PushNotificationManager", "model:", model);
            if (model.contains("OPPO")) {
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
            }
            notification.audioStreamType = -1;
        }
        return notification;
    }

    /**
     * 创建通知栏使用的远程视图
     *
     * @param isHeadsUp 为true时使用heads-up布局
     * @return 布局不存在时返回null
     */
    private RemoteViews createRemoteViews(PushContentEntity pushContentEntity, Boolean isHeadsUp) {
        if (pushContentEntity == null) {
            Logger.debug("PushNotificationManager", "invalide  param  , pushContentEntity is empty.");
            return null;
        }
        int layoutResId = 0;
        if (isHeadsUp) {
            layoutResId = getLayoutId("push_sdk_icon_text_headup_view");
        } else {
            layoutResId = getLayoutId("push_sdk_icon_text_view");
        }
        if (layoutResId <= 0) {
            Logger.debug("PushNotificationManager", "layout资源文件不存在,");
            return null;
        }

        // Views are created against this app's package, so the layout and view names looked up
        // here must exist in the calling app's resources.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutResId);

        Bitmap bitmapIcon = loadBitmapFile(pushContentEntity.getIconPath());

        // Falls back to the bundled icon resource whenever no downloaded bitmap could be decoded.
        if (bitmapIcon == null || bitmapIcon.isRecycled()) {
            remoteViews.setImageViewResource(getIdResId("puchIconImg"), getDrawableId("qihoo360_a_orange_icon"));
        } else {
            remoteViews.setImageViewBitmap(getIdResId("puchIconImg"), bitmapIcon);
        }

        remoteViews.setTextViewText(getIdResId("pushTitleTV"), pushContentEntity.getTitle());
        remoteViews.setTextViewText(getIdResId("pushContentTV"), pushContentEntity.getContent());

        Date curDate = new Date();
        // The hour is not padded but the minute is padded to two digits, so the label reads 9:05
        // at five past nine and 14:30 at half past two in the afternoon.
        String showTime = curDate.getHours() + ":";
        if (curDate.getMinutes() < 10) {
            showTime += "0" + curDate.getMinutes();
        } else {
            showTime += curDate.getMinutes();
        }
        remoteViews.setTextViewText(getIdResId("pushTsTv"), showTime);

        Logger.debug("PushNotificationManager", "createRemoteViews  return value is null:", (remoteViews == null));
        return remoteViews;
    }


    /**
     * 使用包名和push唯一ID进行拼装为id，从而保障该id在手机中是唯一的
     */
    private int getNotifyId(final String pushid) {
        // For package a.b and push id 42, the string a.b.push.notification.id.42 is hashed, and a
        // negative hash is negated.
        String id = context.getPackageName() + ".push.notification.id." + pushid;
        int idInt = id.hashCode();
        idInt = idInt < 0 ? -idInt : idInt;
        return idInt;
    }


    /**
     * 探测指定的path下是否存在Bitmap文件，如果存在则加载它
     *
     * @param filepath
     * @return
     */
    private Bitmap loadBitmapFile(String filepath) {
        // Returns null for an empty path, a missing file, an undecodable file or any exception
        // while reading; callers treat null as a cue to use the default icon.
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(filepath)) {
            try {
                if (FileUtil.isFileExists(filepath)) {
                    Bitmap decoded = BitmapFactory.decodeFile(filepath);
                    if (decoded != null && !decoded.isRecycled()) {
                        bitmap = decoded;
                    }
                }
            } catch (Exception e) {

            }
        }
        return bitmap;
    }


    /**
     * Looks the name up as a drawable in the application's package. If that yields 0, it uses the
     * app's launcher icon, and it returns 0 when both lookups fail or the context is null.
     */
    private int getDrawableId(String idName) {
        int id = 0;
        if (context != null) {
            String packName = context.getApplicationContext().getPackageName();

            try {
                id = context.getResources().getIdentifier(idName, "drawable",
                        packName);
            } catch (Exception e) {
                Logger.error("PushNotificationManager", e);
            } catch (Error e) {
                Logger.error("PushNotificationManager", e);
            }
            Logger.debug("PushNotificationManager", "icon: " + idName
                    + ", id: " + id);
            if (id == 0) {// 获取不到则使用应用图标
                try {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo pInfo = pm.getPackageInfo(packName, 0);
                    if (pInfo.applicationInfo.icon > 0) {
                        id = pInfo.applicationInfo.icon;
                    }
                    Logger.debug("PushNotificationManager", "pkg: "
                            + packName + ",applicationInfo.icon, id: " + id);
                } catch (Exception e) {
                    Logger.error("PushNotificationManager", e);
                } catch (Error e) {
                    Logger.error("PushNotificationManager", e);
                }
            }
        }
        return id;
    }

    private int getIdResId(String idName) {
        return getResourceId(idName, "id");
    }

    private int getLayoutId(String idName) {
        return getResourceId(idName, "layout");
    }

    private int getResourceId(String idName, String typeDef) {
        // Returns 0 when the context is null, the name is not found or the lookup throws;
        // createRemoteViews treats a non-positive layout id as a missing layout.
        int id = 0;
        if (context == null) {
            Logger.debug("PushNotificationManager", "mContext is emtpy.");
        } else {
            String packName = "";
            try {
                packName = context.getApplicationContext().getPackageName();
                id = context.getResources().getIdentifier(idName, typeDef, packName);
            } catch (Exception e) {
                Logger.error("PushNotificationManager", e);
            } catch (Error e) {
                Logger.error("PushNotificationManager", e);
            }
            Logger.debug("PushNotificationManager", "packname:" + packName + ",idName: " + idName + ",typeDef:" + typeDef + ", id: " + id);
        }
        return id;
    }


    /**
     * 创建通知栏点击后发送给QPushMessageReceiver的Intent
     */
    private Intent createOpenIntent(PushContentEntity pushContentEntity) {
        if (pushContentEntity == null) {
            return null;
        }

        // Explicit broadcast to QPushMessageReceiver with its click action. PushMessageModel
        // carries the push id and raw payload, while the push id, page URL and this app's package
        // name also go as separate extras under the keys PushClickReceiver reads.
        Intent openIntent = new Intent(context, QPushMessageReceiver.class);
        openIntent.setAction(QPushMessageReceiver.KEY_NOTIFICATION_CLICKED);

        PushMessageModel model = new PushMessageModel();
        model.messageId = pushContentEntity.getPushId();
        model.content = pushContentEntity.getRawContent();
        openIntent.putExtra("key_message", model);
        openIntent.putExtra("pushid", pushContentEntity.getPushId());

        openIntent.putExtra("push.webview.url", pushContentEntity.getWebviewUrl());
        openIntent.putExtra("push.notification.pkg.pname", context.getPackageName());

        return openIntent;
    }

    //======================================================================================//


    private PowerManager.WakeLock wakeLock = null;

    /**
     * 获得电源锁，点亮屏幕并阻止系统进入休眠
     *
     * @param lockTime 获得锁的持续时间，即保持屏幕点亮 毫秒数
     * @param context
     */
    public void acquireWakeLock(long lockTime, Context context) {
        // A null context does nothing, and an existing lock object is reused. acquire(lockTime)
        // sets a timeout, so the lock lapses after lockTime even if releaseWakeLock never runs;
        // the flags make acquiring it turn the screen on.
        if (context != null) {
            if (null == wakeLock) {
                PowerManager pm = (PowerManager) context
                        .getSystemService(Context.POWER_SERVICE);
                wakeLock = pm
                        .newWakeLock(
                                PowerManager.FULL_WAKE_LOCK
                                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                        | PowerManager.ON_AFTER_RELEASE,
                                "PushNotificationManager");

            }
            wakeLock.acquire(lockTime);
        }

    }

    /**
     * 释放电源锁
     */
    public void releaseWakeLock() {
        Logger.info("PushNotificationManager", " ---------------------------------取消点亮");
        // The release happens only while the lock is still held. If its timeout has already
        // lapsed, isHeld is false and the field is kept for reuse.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

//======================================================================================//

}
