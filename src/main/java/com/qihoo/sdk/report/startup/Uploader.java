/*
 * Builds and uploads analytics reports, either at once through sendNow or by draining stored
 * packages through sendNextPackage. init must run first: it fills the static protocol list and
 * keeps the application context used elsewhere. Both paths go through trySend, which completes the
 * header with fillHeader and tries each protocol in order until one succeeds. A failure stores its
 * protocol type and message under Network_PP and Network_ER so they ride along on the next
 * attempt's header, and a success clears them and increments the per-appkey send counter.
 */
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
  /**
   * Cleared by HttpProtocol.send on its first successful post; while true, sends go to
   * SdkConfig.updateUrl instead of dataReportUrl.
   */
  public static boolean primaryHostEnabled = true;
  /**
   * Appended to by each init call in digit order, and trySend walks it in that order.
   */
  private static List protocols = new ArrayList();

  /**
   * Falls back to 1 when reading the counter throws, so the header's tt is still filled.
   */
  private static long getTimes(Context context, String key) {
    long times;
    try {
      times = SdkConfig.readTimes(context, key);
    } catch (Throwable e) {
      CommonUtil.logThrowable("Network", "", e);
      times = 1L;
    }
    return times;
  }

  /**
   * Synchronized so that concurrent read-increment-write calls made through this method don't lose
   * a count.
   */
  private static synchronized void incrementTimes(Context context, String key)
  {
    long times = SdkConfig.readTimes(context, key);
    times++;
    CommonUtil.logD("Network", times + "--------------ttimes加了1");
    SdkConfig.writeTimes(context, times, key);
  }

  public static void init(Context context) {
    // The setting is turned into a digit string. For example, 12 gives "12": position 0 matches 1
    // and position 1 matches 2, so the list gets the same HttpProtocol instance twice, and its
    // type ends as 2.
    String setting = "" + SdkConfig.getReportProtocol(context);
    int i = 0;
    // each digit of the setting selects one protocol
    while (i < 10) {
      Protocol protocol = createProtocol(setting, i);
      i++;
      if (protocol != null)
        protocols.add(protocol);
    }
    CommonUtil.logD("Network", "共有" + protocols.size() + "个协议");
    appContext = context.getApplicationContext();
  }

  private static Protocol createProtocol(String setting, int index) {
    Protocol protocol = null;
    // Once the index reaches the end, substring throws and the catch returns null. Digits other
    // than 1 or 2, and non-digits, also give null.
    if ((setting == null) || (setting.length() < index)) {
      return protocol;
    }
    int end = index + 1;
    try {
      int digit = Integer.parseInt(setting.substring(index, end));
      switch (digit) {
    case 1:
    case 2:
      // Each match overwrites the static type, so with several digits the last one wins for every
      // entry.
      HttpProtocol.protocolType = digit;
      if (HttpProtocol.instance == null) {
        HttpProtocol.instance = new HttpProtocol();
      }
      protocol = HttpProtocol.instance;
        return protocol;
      }
    }
    catch (Throwable e) {
    }
    return protocol;
  }

  public static boolean hasProtocols() {
    return protocols.size() != 0;
  }

  /**
   * Adds a header to json in place and returns the same object. A missing header is built by
   * HeaderBuilder and marked noH=1. An existing header keeps its own k as the appkey and is merged
   * only when the report has an exception. If adding the ids fails, the error is logged, or
   * reported when feedback flag 2 is set, and the LIP step still runs.
   */
  private static JSONObject fillHeader(Context context, JSONObject json) {
    int carrierProvider = 0;
    JSONObject header = null;
    if ((context != null) && (json != null)) {
      try {
        String appKey = CommonUtil.getAppKey(context);
        boolean isException = json.has("exception");
        JSONObject givenHeader = null;
        if (json.has("header")) {
          givenHeader = json.getJSONObject("header");
        }
        if ((givenHeader != null) && (givenHeader.has("k")))
          appKey = givenHeader.getString("k");
        if (givenHeader == null) {
          header = HeaderBuilder.getHeader(context, appKey);
          JsonUtil.putExtValue(header, "noH", "1");
          if (header != null) {
            json.put("header", header);
          }
        } else if (isException) {
          HeaderBuilder.mergeHeader(context, appKey, givenHeader);
        }
        if (header == null) {
          header = givenHeader;
        }
        if (appContext == null) {
          appContext = context.getApplicationContext();
        }
        try {
          String key = header.getString("k");
          // Process name and thread id joined by an underscore; for example, process "app" on
          // thread 1 gives "app_1".
          String cpi = new StringBuilder().append(CommonUtil.getProcessName(Process.myPid())).append("_").append(Thread.currentThread().getId()).toString();
          JsonUtil.putExtValue(header, "tti", UUID.randomUUID().toString().toLowerCase());
          String dm1 = QHDevice.getDeviceId(appContext, 24);
          if (!TextUtils.isEmpty(dm1)) {
            JsonUtil.putExtValue(header, "dm1", dm1);
          }
          JsonUtil.putExtValue(header, "oaid", DeviceIds.getOaid(appContext));
          JsonUtil.putExtValue(header, "gaid", DeviceIds.getGoogleAdvertisingId(appContext));
          if ((QHConfig.getNetworkProvider() instanceof CarrierProvider)) {
            carrierProvider = 1;
          }
          JsonUtil.putExtValue(header, "dnp", carrierProvider);
          // tt is this appkey's count of successful sends, as written by incrementTimes.
          header.put("tt", getTimes(appContext, key));
          JsonUtil.putExtValue(header, "cpi", cpi);
        }
        catch (Throwable e) {
          if (CommonUtil.hasFlag(SdkConfig.getFeedback(), 2))
            QHStatAgent.onError(appContext, CommonUtil.getStackTraceString(e), "dcsdk");
          CommonUtil.logThrowable("Network", "", e);
        }

        // Feedback flag 0 adds the server IP that HttpProtocol saved under LastIP.
        if (CommonUtil.hasFlag(SdkConfig.getFeedback(), 0)) {
          JsonUtil.putExtValue(header, "LIP", TagStore.getValue(appContext, "LastIP", null));
        }
      }
      catch (Throwable e) {
        if (CommonUtil.hasFlag(SdkConfig.getFeedback(), 2)) {
          QHStatAgent.onError(appContext, CommonUtil.getStackTraceString(e), "dcsdk");
        }
      }
    }

    return json;
  }

  /**
   * Sends one report at once under the "report" upload lock, and returns false without sending if
   * tryLock fails. The finally releases and closes the lock even when trySend throws.
   */
  public static boolean sendNow(Context context, JSONObject json) {
    boolean sent = false;
    CommonUtil.logD("QHStatAgent", "sendNow 实时上报");
    UploadLock lock = UploadLock.createLock(appContext, "report");
    try {
      sent = lock.tryLock();
      if (sent) {
        sent = trySend(context, json);
      }
    }
    catch (Throwable e) {
      CommonUtil.logThrowable("Network", "", e);
      sent = false;
    } finally {
      lock.unlock();
      lock.close();
    }

    return sent;
  }

  /**
   * Class-level synchronization keeps sends from sendNow and sendNextPackage from interleaving.
   * The method returns true only when some protocol reports success, and a protocol that throws is
   * skipped without recording an error.
   */
  private static synchronized boolean trySend(Context context, JSONObject jsonObject) {
    boolean result = false;
    if (!hasProtocols()) {
      CommonUtil.logE("Network", "网络接口尚未初始化！");
    }
    else {
      try {
        ConfigLoader.load(appContext);
      } catch (Throwable e) {
        CommonUtil.logThrowable("Network", "", e);
      }
      try {
        JSONObject report = fillHeader(context, jsonObject);
        Iterator iterator = protocols.iterator();
        while (iterator.hasNext()) {
          Protocol protocol = (Protocol)iterator.next();
          if (protocol == null) {
            continue;
          }
          CommonUtil.logD("Network", "NetworkId:" + protocol.getType());
          try {
            long lastFailedType = TagStore.getLong(context, "Network_PP", 0L);
            // A positive Network_PP means the previous attempt failed, so its type and message are
            // added as header.pp and header.er.
            if (lastFailedType > 0L) {
              JsonUtil.putNestedValue(report, "header", "pp", lastFailedType);
              String lastError = TagStore.getValue(context, "Network_ER", null);
              if (lastError != null) {
                // Colons, double quotes, commas and square brackets become full-width characters;
                // for example, a:"b" becomes a：“b”.
                lastError = lastError.replace(":", "：").replace("\"", "“").replace(",", "，").replace("[", "【").replace("]", "】");
              }
              JsonUtil.putNestedValue(report, "header", "er", lastError);
            }
            String content = report.toString();
            CommonUtil.logD("sendData", content);
            String body = "p=asdk&k=" + CommonUtil.getAppKey(appContext) + "&content=" + CommonUtil.encodeContent(content);
            CommonUtil.logD("sendData", body);
            SendResult sendResult = protocol.send(context, body);
            CommonUtil.logD("Network", sendResult.success + "-----------");
            if (sendResult.success) {
              result = true;
              break;
            }
            // Written for each failing protocol, so after a full failed pass the last protocol's
            // type and message remain.
            TagStore.putLong(context, "Network_PP", protocol.getType());
            TagStore.putString(context, "Network_ER", sendResult.message);
          } catch (Throwable e) {
            // go on with the next protocol
          }
        }

        if (!result) {
          return false;
        }
        try {
          // Bookkeeping after a success; an error here is only logged, and result stays true.
          SurvivalPrefs.markRecorded(context, SurvivalPrefs.SurvivalKey.LastSendDate.name());
          String appKey = JsonUtil.getString(report.getJSONObject("header"), "k", "");
          CommonUtil.logD("Network", "解析出来的header里的appkey----------" + appKey);
          incrementTimes(context, appKey);
          TagStore.remove(context, "Network_PP");
          TagStore.remove(context, "Network_ER");
          PrefsStore.setPref(context, "LastVersion", SdkConfig.getAppVersion());
        } catch (Throwable e) {
          CommonUtil.logD("Network", e.toString());
        }
      }
      catch (Throwable e) {
        CommonUtil.logThrowable("Network", "", e);
      }
    }

    return result;
  }

  /**
   * Reads and sends stored packages one at a time until readNextPackage returns an empty array or
   * a step returns. After each handled package, a true isStoreReady moves on to the next one. A
   * failed send, unless performance level 2 is set, ends the loop.
   */
  public static void sendNextPackage() {
    CommonUtil.logD("Network", "get next Package");
    int deleteFailures = 0;
    while (true) {
      if (StatReporter.store == null) {
        StatReporter.init(appContext);
      }
      byte[] data = StatReporter.store.readNextPackage(appContext);
      if (data.length <= 0) {
        return;
      }
      JSONObject report;
      try {
        String text = CommonUtil.decodePackage(data);
        // Empty or undecodable packages are not sent. The next one is read only once isStoreReady
        // has dropped this one.
        if (text.equals("{}")) {
          if (StatReporter.isStoreReady(appContext)) {
            continue;
          }
          return;
        }
        report = new JSONObject(text);
        CommonUtil.logD("QHStatAgent", "FileData: " + report.toString());
      }
      catch (Throwable e) {
        // An undecodable package is logged as bytes and then treated like an empty one.
        CommonUtil.logD("QHStatAgent", CommonUtil.describeBytes(data));
        CommonUtil.logThrowable("Network", "", e);
        boolean dropped = StatReporter.isStoreReady(appContext);
        if (CommonUtil.hasFlag(SdkConfig.getFeedback(), 2))
          QHStatAgent.onError(appContext, CommonUtil.getStackTraceString(e), "dcsdk");
        if (dropped) {
          continue;
        }
        return;
      }
      try {
        boolean sent = trySend(appContext, report);
        QHStatAgent.setUploadFailed(!sent);
        // At performance level 2, a failed send takes the same isStoreReady path as a successful
        // one instead of ending the loop.
        if (sent || QHConfig.isPerformanceLevel(2)) {
          if (StatReporter.isStoreReady(appContext)) {
            continue;
          }
          CommonUtil.logD("Network", "上报成功，删除数据失败，失败次数为：" + (deleteFailures + 1));
          // deleteFailures is never reset in this call. The third false result from isStoreReady triggers
          // deleteFile and ends the loop.
          deleteFailures++;
          if (deleteFailures < 3)
            continue;
          CommonUtil.logD("Network", "连续上报失败3次，删除文件");
          if (StatReporter.store == null) {
            StatReporter.init(appContext);
          }
          StatReporter.store.deleteFile();
        }
      }
      catch (Throwable e) {
        CommonUtil.logThrowable("Network", "Got exception while trying to submit event data: " + report.toString(), e);
        // An exception while sending marks the upload as failed and ends the loop without calling
        // isStoreReady.
        QHStatAgent.setUploadFailed(true);
      }
      return;
    }
  }
}
