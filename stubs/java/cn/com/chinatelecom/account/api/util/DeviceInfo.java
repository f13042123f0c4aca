/*
 * Stand-in for the telecom login SDK's device facts: only the report address, which points at
 * the report stand-in (standin.TelecomReportServer).
 */
package cn.com.chinatelecom.account.api.util;

public class DeviceInfo {

    public static String getReportUrl() {
        return "http://report.ct.example/log/report";
    }
}
