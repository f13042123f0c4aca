package com.qihoo.sdk.report.startup;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.qihoo.sdk.qhdeviceid.QHDevice;
import com.qihoo.qpush.report.QHConfig;
import com.qihoo.qpush.report.QHStatAgent;
import com.qihoo.sdk.report.config.ConfigLoader;
import com.qihoo.sdk.report.header.CarrierProvider;
import com.qihoo.sdk.report.header.CommonUtil;
import com.qihoo.sdk.report.header.DeviceIds;
import com.qihoo.sdk.report.header.HeaderBuilder;
import com.qihoo.sdk.report.header.JsonUtil;
import com.qihoo.sdk.report.header.PrefsStore;
import com.qihoo.sdk.report.header.SdkConfig;
import com.qihoo.sdk.report.header.SurvivalPrefs;
import com.qihoo.sdk.report.header.TagStore;
import com.qihoo.sdk.report.header.UploadLock;
import com.qihoo.sdk.report.store.StatReporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class Uploader
{
  private static Context appContext;
  public static boolean primaryHostEnabled = true;
  /**
   * Filled by init. The same HttpProtocol instance may appear more than once.
   */
  private static List protocols = new ArrayList();

  private static long getTimes(Context context, String s) {
    long l;
    try {
      l = SdkConfig.readTimes(context, s);
    } catch (Throwable localThrowable) {
      CommonUtil.logThrowable("Network", "", localThrowable);
      // If the counter cannot be read, 1 is reported instead of failing the header.
      l = 1L;
    }
    return l;
  }

  /**
   * Synchronized so concurrent successes cannot both read the same value and lose an increment.
   */
  private static synchronized void incrementTimes(Context paramContext, String paramString)
  {
    long l = SdkConfig.readTimes(paramContext, paramString);
    l++;
    CommonUtil.logD("Network", l + "--------------ttimes加了1");
    SdkConfig.writeTimes(paramContext, l, paramString);
  }

  public static void init(Context paramContext) {
    // The setting is read one digit per protocol, up to ten digits. For "12" the shared
    // HttpProtocol is added twice, and protocolType ends as 2.
    String str = "" + SdkConfig.getReportProtocol(paramContext);
    int i = 0;
    // each digit of the setting selects one protocol
    while (i < 10) {
      Protocol localProtocol = createProtocol(str, i);
      i++;
      if (localProtocol != null)
        protocols.add(localProtocol);
    }
    CommonUtil.logD("Network", "共有" + protocols.size() + "个协议");
    appContext = paramContext.getApplicationContext();
  }

  private static Protocol createProtocol(String paramString, int paramInt) {
    Protocol localProtocol = null;
    // When the length equals the index, substring throws and the catch yields null. Non-digits and
    // digits other than 1 or 2 also yield null.
    if ((paramString == null) || (paramString.length() < paramInt)) {
      return localProtocol;
    }
    int i = paramInt + 1;
    try {
      int j = Integer.parseInt(paramString.substring(paramInt, i));
      switch (j) {
    case 1:
    case 2:
      HttpProtocol.protocolType = j;
      if (HttpProtocol.instance == null) {
        HttpProtocol.instance = new HttpProtocol();
      }
      localProtocol = HttpProtocol.instance;
        return localProtocol;
      }
    }
    catch (Throwable localThrowable) {
    }
    return localProtocol;
  }

  public static boolean hasProtocols() {
    boolean bool = false;
    if (protocols.size() != 0) {
      bool = true;
    }
    return bool;
  }

  /**
   * Mutates and returns the same object. A null context or JSON is returned untouched. An existing
   * header's "k" overrides the app key. A missing header is built and marked noH=1. An existing
   * header is merged only for exception reports.
   */
  private static JSONObject fillHeader(Context paramContext, JSONObject paramJSONObject) {
    int i = 0;
    JSONObject header = null;
    if ((paramContext != null) && (paramJSONObject != null)) {
      try {
        String str = CommonUtil.getAppKey(paramContext);
        boolean bool = paramJSONObject.has("exception");
        JSONObject localObject1 = null;
        if (paramJSONObject.has("header")) {
          localObject1 = paramJSONObject.getJSONObject("header");
        }
        if ((localObject1 != null) && (localObject1.has("k")))
          str = localObject1.getString("k");
        if (localObject1 == null) {
          header = HeaderBuilder.getHeader(paramContext, str);
          JsonUtil.putExtValue(header, "noH", "1");
          if (header != null) {
            paramJSONObject.put("header", header);
          }
        } else if (bool) {
          HeaderBuilder.mergeHeader(paramContext, str, localObject1);
        }
        if (header == null) {
          header = localObject1;
        }
        if (appContext == null) {
          appContext = paramContext.getApplicationContext();
        }
        try {
          // A header without "k" throws here and skips all the extra fields below. The report is
          // still sent.
          String key = header.getString("k");
          // cpi is "<process name>_<thread id>", e.g. "com.app_12".
          String localObject2 = new StringBuilder().append(CommonUtil.getProcessName(Process.myPid())).append("_").append(Thread.currentThread().getId()).toString();
          JsonUtil.putExtValue(header, "tti", UUID.randomUUID().toString().toLowerCase());
          String localObject3 = QHDevice.getDeviceId(appContext, 24);
          if (!TextUtils.isEmpty((CharSequence)localObject3)) {
            JsonUtil.putExtValue(header, "dm1", localObject3);
          }
          JsonUtil.putExtValue(header, "oaid", DeviceIds.getOaid(appContext));
          JsonUtil.putExtValue(header, "gaid", DeviceIds.getGoogleAdvertisingId(appContext));
          if ((QHConfig.getNetworkProvider() instanceof CarrierProvider)) {
            i = 1;
          }
          JsonUtil.putExtValue(header, "dnp", Integer.valueOf(i));
          // tt is the count of successful sends for this app key. It is raised only after a
          // success.
          header.put("tt", getTimes(appContext, key));
          JsonUtil.putExtValue(header, "cpi", localObject2);
        }
        catch (Throwable localThrowable) {
          if (CommonUtil.hasFlag(SdkConfig.getFeedback(), 2))
            QHStatAgent.onError(appContext, CommonUtil.getStackTraceString(localThrowable), "dcsdk");
          CommonUtil.logThrowable("Network", "", localThrowable);
        }

        if (CommonUtil.hasFlag(SdkConfig.getFeedback(), 0)) {
          JsonUtil.putExtValue(header, "LIP", TagStore.getValue(appContext, "LastIP", null));
        }
      }
      catch (Throwable localThrowable) {
        if (CommonUtil.hasFlag(SdkConfig.getFeedback(), 2)) {
          QHStatAgent.onError(appContext, CommonUtil.getStackTraceString(localThrowable), "dcsdk");
        }
      }
    }

    return paramJSONObject;
  }

  public static boolean sendNow(Context paramContext, JSONObject paramJSONObject) {
    boolean bool = false;
    CommonUtil.logD("QHStatAgent", "sendNow 实时上报");
    // Cross-process lock built from appContext. If it is already held, nothing is sent and false
    // is returned.
    Object localObject = UploadLock.createLock(appContext, "report");
    try {
      bool = ((UploadLock)localObject).tryLock();
      if (bool) {
        bool = trySend(paramContext, paramJSONObject);
      }
    }
    catch (Throwable localThrowable) {
      CommonUtil.logThrowable("Network", "", localThrowable);
      bool = false;
    } finally {
      ((UploadLock)localObject).unlock();
      ((UploadLock)localObject).close();
    }

    return bool;
  }

  /**
   * Synchronized so that sendNow and sendNextPackage never upload at the same time within a
   * process.
   */
  private static synchronized boolean trySend(Context context, JSONObject jsonObject) {
    boolean result = false;
    if (!hasProtocols()) {
      CommonUtil.logE("Network", "网络接口尚未初始化！");
    }
    else {
      try {
        // A failed config reload does not block the upload.
        ConfigLoader.load(appContext);
      } catch (Throwable localThrowable1) {
        CommonUtil.logThrowable("Network", "", localThrowable1);
      }
      try {
        JSONObject localJSONObject = fillHeader(context, jsonObject);
        Iterator localIterator = protocols.iterator();
        while (localIterator.hasNext()) {
          Protocol localProtocol = (Protocol)localIterator.next();
          if (localProtocol == null) {
            continue;
          }
          CommonUtil.logD("Network", "NetworkId:" + localProtocol.getType());
          try {
            // Type and message of the last failed attempt ride along in the header until a
            // successful send clears them.
            long l1 = TagStore.getLong(context, "Network_PP", 0L);
            if (l1 > 0L) {
              JsonUtil.putNestedValue(localJSONObject, "header", "pp", Long.valueOf(l1));
              String str = TagStore.getValue(context, "Network_ER", null);
              if (str != null) {
                // Swaps these characters for full-width forms so the message holds no JSON
                // delimiter characters.
                str = str.replace(":", "：").replace("\"", "“").replace(",", "，").replace("[", "【").replace("]", "】");
              }
              JsonUtil.putNestedValue(localJSONObject, "header", "er", str);
            }
            String content = localJSONObject.toString();
            CommonUtil.logD("sendData", content);
            // The app key in the body comes from appContext, not from the header's "k".
            String body = "p=asdk&k=" + CommonUtil.getAppKey(appContext) + "&content=" + CommonUtil.encodeContent(content);
            CommonUtil.logD("sendData", body);
            SendResult sendResult = localProtocol.send(context, body);
            CommonUtil.logD("Network", sendResult.success + "-----------");
            // Stops at the first protocol that succeeds. A failure is recorded and the next
            // protocol is tried. An exception skips that protocol without a record.
            if (sendResult.success) {
              result = true;
              break;
            }
            TagStore.putLong(context, "Network_PP", (long) localProtocol.getType());
            TagStore.putString(context, "Network_ER", sendResult.message);
          } catch (Throwable localThrowable2) {
            // go on with the next protocol
          }
        }

        if (!result) {
          return false;
        }
        // Failures in this bookkeeping do not turn a successful send into false.
        try {
          SurvivalPrefs.markRecorded(context, SurvivalPrefs.SurvivalKey.LastSendDate.name());
          String appKey = JsonUtil.getString(localJSONObject.getJSONObject("header"), "k", "");
          CommonUtil.logD("Network", "解析出来的header里的appkey----------" + appKey);
          incrementTimes(context, appKey);
          TagStore.remove(context, "Network_PP");
          TagStore.remove(context, "Network_ER");
          PrefsStore.setPref(context, "LastVersion", SdkConfig.getAppVersion());
        } catch (Throwable localThrowable4) {
          CommonUtil.logD("Network", localThrowable4.toString());
        }
      }
      catch (Throwable localThrowable3) {
        CommonUtil.logThrowable("Network", "", localThrowable3);
      }
    }

    return result;
  }

  /**
   * Uploads stored packages one by one until the store returns an empty package. A failed send
   * stops the loop, leaving the rest for a later call.
   */
  public static void sendNextPackage() {
    CommonUtil.logD("Network", "get next Package");
    int i = 0;
    while (true) {
      Context localContext = appContext;
      if (StatReporter.store == null) {
        StatReporter.init(localContext);
      }
      byte[] arrayOfByte = StatReporter.store.readNextPackage(localContext);
      if (arrayOfByte.length <= 0) {
        return;
      }
      JSONObject localObject2;
      try {
        String str = CommonUtil.decodePackage(arrayOfByte);
        // Empty or undecodable packages are not sent. The next one is read only once isStoreReady
        // has dropped this one.
        if (str.equals("{}")) {
          if (StatReporter.isStoreReady(appContext)) {
            continue;
          }
          return;
        }
        localObject2 = new JSONObject(str);
        CommonUtil.logD("QHStatAgent", "FileData: " + localObject2.toString());
      }
      catch (Throwable localThrowable) {
        CommonUtil.logD("QHStatAgent", CommonUtil.describeBytes(arrayOfByte));
        CommonUtil.logThrowable("Network", "", localThrowable);
        boolean dropped = StatReporter.isStoreReady(appContext);
        if (CommonUtil.hasFlag(SdkConfig.getFeedback(), 2))
          QHStatAgent.onError(appContext, CommonUtil.getStackTraceString(localThrowable), "dcsdk");
        if (dropped) {
          continue;
        }
        return;
      }
      try {
        boolean bool = trySend(appContext, localObject2);
        QHStatAgent.setUploadFailed(!bool);
        // At performance level 2, a failed send is handled like a success.
        if (bool || QHConfig.isPerformanceLevel(2)) {
          if (StatReporter.isStoreReady(appContext)) {
            continue;
          }
          CommonUtil.logD("Network", "上报成功，删除数据失败，失败次数为：" + (i + 1));
          // i is never reset in this call. The third false result from isStoreReady triggers
          // deleteFile and ends the loop.
          i++;
          if (i < 3)
            continue;
          CommonUtil.logD("Network", "连续上报失败3次，删除文件");
          Context storeContext = appContext;
          if (StatReporter.store == null) {
            StatReporter.init(storeContext);
          }
          StatReporter.store.deleteFile();
        }
      }
      catch (Throwable localThrowable) {
        CommonUtil.logThrowable("Network", "Got exception while trying to submit event data: " + localObject2.toString(), localThrowable);
        QHStatAgent.setUploadFailed(true);
      }
      return;
    }
  }
}
