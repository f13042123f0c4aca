/*
 * Reports, at most once an hour per service, that one of three third-party push services is
 * running in its own process, for the process named in a start intent. On creation the service
 * works out each push service's process name, falling back to the package name plus a fixed
 * suffix, and reports an error if any of them matches the package name. Each start command
 * compares the intent's "process" extra against those three names and checks a stored last-report
 * time per service before sending an alive event and storing the new time.
 */
package com.qihoo.pushsdk.keepalive;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.qihoo.pushsdk.utils.AndroidUtils;
import com.qihoo.pushsdk.utils.DateUtils;
import com.qihoo.pushsdk.utils.SharePreferenceUtils;
import com.qihoo.qdas.QDasManager;

public class DaemonService extends Service {

    private boolean needsAliveCheck = true;
    private String getuiProcess;
    private String jiguangProcess;
    private String umengProcess;

    @Override
    public void onCreate() {
        super.onCreate();

        // 获取各个推送的服务进程名
        String processName = AndroidUtils.getServiceProcessName(this,"com.igexin.sdk.PushService");
        // TextUtils.isEmpty is true for both null and "", so either result selects the default
        // name.
        if(!TextUtils.isEmpty(processName)){
            getuiProcess = processName;
        }else{
            getuiProcess = getPackageName() + ":pushservice";
        }
        processName = AndroidUtils.getServiceProcessName(this,"cn.jpush.android.service.PushService");
        if(!TextUtils.isEmpty(processName)){
            jiguangProcess = processName;
        }else{
            jiguangProcess = getPackageName() + ":mult";
        }
        processName = AndroidUtils.getServiceProcessName(this,"com.umeng.message.UmengIntentService");
        if(!TextUtils.isEmpty(processName)){
            umengProcess = processName;
        }else{
            umengProcess = getPackageName() + ":channel";
        }

        // can't be in the same process.
        try{
            String currentProcessName = getPackageName();
            if(getuiProcess.equals(currentProcessName)
                    || jiguangProcess.equals(currentProcessName)
                    || umengProcess.equals(currentProcessName)){
                // The exception is thrown only so the catch below prints and reports it; creation
                // still completes.
                throw new Exception("third party push should be in separate process");
            }
        }catch(Exception ex){
            ex.printStackTrace();
            QDasManager.onError(this,ex, "error_qihoo");
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try{
            // The flag is cleared after the first start command even when nothing matched, so
            // later starts of this instance report nothing; if an exception escapes before the
            // flag is cleared, the next start tries again.
            if(needsAliveCheck) { // prevent repeating req.
                // A sticky service that the system recreates can receive a null intent, which is
                // skipped here.
                if (intent != null) {
                    //获取调用三方服务进程的名称(user-define)
                    String serviceProcessName = intent.getStringExtra("process");
                    if (!TextUtils.isEmpty(serviceProcessName)) {
                        long now = System.currentTimeMillis();
                        if (serviceProcessName.equals(getuiProcess)) {
                            long lastReportTime = SharePreferenceUtils.getInstance(this).getGetuiAliveEventTime();
                            if (DateUtils.hoursBetween(lastReportTime,now) >= 1) { // distance 1 hour
                                // The time is stored before the event is sent, so a failing report
                                // is not retried within the hour.
                                SharePreferenceUtils.getInstance(this).setGetuiAliveEventTime(now);
                                QDasManager.onThirdPartyAliveEvent(this, "key_alive_getui");
                            }
                        } else if (serviceProcessName.equals(jiguangProcess)) {
                            long lastReportTime = SharePreferenceUtils.getInstance(this).getJiguangAliveEventTime();
                            if (DateUtils.hoursBetween(lastReportTime,now) >= 1) { // distance 1 hour
                                SharePreferenceUtils.getInstance(this).setJiguangAliveEventTime(now);
                                QDasManager.onThirdPartyAliveEvent(this, "key_alive_jiguang");
                            }
                        } else if (serviceProcessName.equals(umengProcess)) {
                            long lastReportTime = SharePreferenceUtils.getInstance(this).getUmengAliveEventTime();
                            if (DateUtils.hoursBetween(lastReportTime,now) >= 1) { // distance 1 hour
                                SharePreferenceUtils.getInstance(this).setUmengAliveEventTime(now);
                                QDasManager.onThirdPartyAliveEvent(this, "key_alive_umeng");
                            }
                        }
                    }
                }
                needsAliveCheck = false;
            }
        }catch (Throwable throwable) {
            // Any Throwable is only reported, so the service still returns START_STICKY.
            QDasManager.onError(this,throwable, "error_qihoo");
        }

        return START_STICKY;
    }
}
