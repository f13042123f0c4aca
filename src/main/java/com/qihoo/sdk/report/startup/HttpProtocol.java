/*
 * Posts an encoded report body over HTTP as a Protocol implementation and turns the status into a
 * SendResult. It shares the static flag Uploader.primaryHostEnabled with Uploader: the first 2xx
 * switches later sends from SdkConfig.updateUrl to SdkConfig.dataReportUrl. A per-instance flag
 * lets NetworkChecker.reportNetwork run once per run of failures, and the next success re-arms it.
 */
package com.qihoo.sdk.report.startup;

import android.content.Context;
import android.os.Build;

import com.qihoo.sdk.report.header.CommonUtil;
import com.qihoo.sdk.report.header.SdkConfig;
import com.qihoo.sdk.report.header.TagStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

public final class HttpProtocol implements Protocol {
  /**
   * Single shared instance, created lazily by Uploader.createProtocol; protocolType holds the last
   * digit (1 or 2) matched there, and getType returns it.
   */
  static HttpProtocol instance;
  static int protocolType;
  /**
   * Set to false once a failure has been passed to NetworkChecker, and set back to true on each
   * 2xx so that the next failure is reported again.
   */
  private boolean ipResetPending = true;

  HttpProtocol() {
    // Before Android 2.2, keep-alive is turned off for the whole process through the
    // http.keepAlive system property.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
      System.setProperty("http.keepAlive", "false");
    }
  }

  @Override
  public final SendResult send(final Context context, final String data) {
    CommonUtil.logD("QHHttpPost", "send http request : data: " + data);
    SendResult result = new SendResult();
    String url;
    if (Uploader.primaryHostEnabled) {
      url = SdkConfig.updateUrl;
    } else {
      url = SdkConfig.dataReportUrl;
    }
    HttpURLConnection connection = null;
    try {
      connection = CommonUtil.openConnection(url, "POST", data, "UTF-8");
      int status = connection.getResponseCode();
      CommonUtil.logD("Network", "post:" + status);
      // Only 2xx counts as success: 204 succeeds, while 302 or 500 fails. Either way the status
      // code becomes the message.
      result.success = (status >= 200) && (status < 300);
      result.message = String.valueOf(status);
      if (result.success) {
        Uploader.primaryHostEnabled = false;
        URL parsedUrl = new URL(url);
        // The constructor resolves the host so its IP can be stored under LastIP. Port 80 only
        // fills the argument, and an unresolved address is not stored.
        InetSocketAddress address = new InetSocketAddress(parsedUrl.getHost(), 80);
        if (address.getAddress() != null) {
          TagStore.putString(context, "LastIP", address.getAddress().getHostAddress());
        }
        this.ipResetPending = true;
      } else if (this.ipResetPending) {
        NetworkChecker.reportNetwork(context, url);
        this.ipResetPending = false;
      }
    } catch (AssertionError error) {
      // a socket failure surfacing as AssertionError is reported as an IOException
      if ((error.getCause() != null) && (error.getMessage() != null) && error.getMessage().contains("getsockname failed")) {
        // sneakyThrow lets the checked IOException leave send even though send declares none.
        throw HttpProtocol.<RuntimeException>sneakyThrow(new IOException(error.getMessage()));
      }
      throw error;
    } catch (Throwable throwable) {
      result.message = throwable.getMessage();
      CommonUtil.logThrowable("QHStatAgent", "上传数据出错: " + data, throwable);
      if (this.ipResetPending) {
        NetworkChecker.reportNetwork(context, url);
        this.ipResetPending = false;
      }
    } finally {
      if (connection != null) {
        try {
          // The stream is closed with any error ignored, so that disconnect still runs.
          connection.getInputStream().close();
        } catch (Throwable ignored) {
        }
        connection.disconnect();
      }
    }
    return result;
  }

  @Override
  public final int getType() {
    return protocolType;
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
