package org.cocos2dx.tests;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.qpush.report.QHStatAgent;
import com.qihoo.sdkplugging.util.PluginUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import standin.AntispamServer;
import standin.PluginServer;
import standin.StatsHost;
import standin.StatsServer;
import standin.WebStandIn;

/**
 * Starts the app in Robolectric and plays the game's native side from standard input, one call a
 * line (see README). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static StatsServer stats;
    private static AntispamServer antispam;
    private static PluginServer plugins;
    private static int plogsPrinted;
    private static int queriesPrinted;
    private static final Set<String> pluginFiles = new HashSet<>();

    @BeforeClass
    public static void startServers() throws Exception {
        stats = StatsHost.start();
        antispam = AntispamServer.start();
        antispam.config = new JSONObject().put("config_time", "20261213").put("cloud_config_version", "1")
                .put("aes_key", "bGF1bmNoZXItYWVzLWtleQ==").put("upload_interval", 3600000)
                .put("class_field", new JSONArray()
                        .put(entry("class", "TelephonyManager", "nq2:1", "nq3:1"))
                        .put(entry("class", "BatteryManager", "nq13:1", "nq16:1"))
                        .put(entry("class", "Build", "nq17:1", "nq19:1"))
                        .put(entry("class", "DisplayMetrics", "nq6:1", "nq7:1"))
                        .put(entry("class", "PackageManager", "nq15:1"))
                        .put(entry("class", "Settings.System.getString", "nq10:1")))
                .put("filescpu", new JSONArray()
                        .put(entry("path", "/proc/cpuinfo", "nq32:1"))
                        .put(entry("path", "/sys/devices/system/cpu/", "nq33:1")))
                .put("commands", new JSONArray()
                        .put(entry("command", "settings list global", "nq37:1"))
                        .put(entry("command", "getprop", "nq40:1"))).toString();
        plugins = PluginServer.start().add(1, 1, bytes("the launcher's plugin"));
    }

    private static JSONObject entry(String key, String value, String... fields) throws Exception {
        return new JSONObject().put(key, value).put("fields", new JSONArray(fields));
    }

    /** Prints the profile uploads, plugin queries and plugin files that are new since the last call. */
    private static void printStandIns(Context context) {
        for (; plogsPrinted < antispam.plogs.size(); plogsPrinted++) {
            Map<String, String> form = WebStandIn.form(antispam.plogs.get(plogsPrinted));
            System.out.println("anti-spam server received a profile: appkey " + form.get("appkey")
                    + ", package " + form.get("packag"));
        }
        for (; queriesPrinted < plugins.queries.size(); queriesPrinted++) {
            System.out.println("plugin server received query " + plugins.queries.get(queriesPrinted));
        }
        String[] files = new File(PluginUtils.getPluginDir(context)).list();
        for (int i = 0; files != null && i < files.length; i++) {
            if (pluginFiles.add(files[i])) {
                System.out.println("plugin file landed: " + files[i]);
            }
        }
    }

    /** Prints what the stats server received since the first reports ones; gives the new count. */
    private static int printReports(int printed) {
        for (; printed < stats.received.size(); printed++) {
            StatsServer.Received report = stats.received.get(printed);
            System.out.println("stats server received " + report.path + " " + report.content);
        }
        return printed;
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        GameHost host = new GameHost();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        ContainerActivity shown = null;
        int outside = 0;
        int reports = 0;
        for (String line; !host.game.get().isFinishing(); ) {
            if ((line = in.readLine()) == null) {
                // What the run recorded is sent before the end, so that it reaches the stats server.
                QHStatAgent.upload(host.game.get());
                // The start's profile upload and plugin download are waited for too.
                for (int i = 0; i < 100 && (reports == stats.received.size() || antispam.plogs.isEmpty()
                        || pluginFiles.isEmpty()); i++) {
                    Thread.sleep(20);
                    host.settle();
                    printStandIns(RuntimeEnvironment.getApplication());
                }
                reports = printReports(reports);
                break;
            }
            String[] words = line.trim().split("\\s+");
            String rest = line.trim().substring(words[0].length()).trim();
            System.out.println("> " + line.trim());
            switch (words[0]) {
                case "login": TestsDemo.openQudaoLoginWindow(); break;
                case "logout": TestsDemo.openQudaoLogout(); break;
                case "setparms": TestsDemo.setParms(bytes(words[1]), bytes(words[2])); break;
                case "pay":
                    TestsDemo.openQudaoChongzhi(bytes(words[1]), Integer.parseInt(words[2]), bytes(words[3]), bytes(words[4]), bytes(words[5]),
                            bytes(words[6]), bytes(words[7]), bytes(words[8]), bytes(words[9]));
                    break;
                case "role": TestsDemo.sendUSERInfos(rest.split(",")); break;
                case "quit": TestsDemo.mDemo.exit360SDK(); break;
                case "exitnow": TestsDemo.mDemo.a360SDKexit(); break;
                case "settings": TestsDemo.mDemo.doSdkSettings(true); break;
                case "migu": TestsDemo.jumpToMiguTrade(bytes(words[1])); break;
                case "type": host.type(rest); break;
                case "click": host.click(rest); break;
                case "": break;
                default: System.out.println("unknown call: " + line);
            }
            host.settle();
            if (host.screen() != shown) {
                shown = host.screen();
                System.out.println(shown == null ? "screen closed"
                        : "screen " + host.screenCode() + ": " + GameHost.describe(shown));
            }
            reports = printReports(reports);
            printStandIns(RuntimeEnvironment.getApplication());
            for (; outside < host.outside.size(); outside++) {
                Intent intent = host.outside.get(outside);
                System.out.println("started " + intent.getComponent() + " " + intent.getExtras());
            }
        }
        System.out.println(host.game.get().isFinishing() ? "game finished" : "end of input");
        host.close();
    }
}
