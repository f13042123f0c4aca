package org.cocos2dx.tests;

import android.content.Intent;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.qpush.report.QHStatAgent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import standin.StatsHost;
import standin.StatsServer;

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

    @BeforeClass
    public static void startStatsServer() throws Exception {
        stats = StatsHost.start();
    }

    /** Prints what the stats server received since the first reports ones; gives the new count. */
    private static int printReports(int printed) {
        for (; printed < stats.received.size(); printed++) {
            StatsServer.Received report = stats.received.get(printed);
            System.out.println("stats server received " + report.path + " " + report.content);
        }
        return printed;
    }

    private static byte[] b(String s) {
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
                for (int i = 0; i < 100 && reports == stats.received.size(); i++) {
                    Thread.sleep(20);
                    host.settle();
                }
                reports = printReports(reports);
                break;
            }
            String[] w = line.trim().split("\\s+");
            String rest = line.trim().substring(w[0].length()).trim();
            System.out.println("> " + line.trim());
            switch (w[0]) {
                case "login": TestsDemo.openQudaoLoginWindow(); break;
                case "logout": TestsDemo.openQudaoLogout(); break;
                case "setparms": TestsDemo.setParms(b(w[1]), b(w[2])); break;
                case "pay":
                    TestsDemo.openQudaoChongzhi(b(w[1]), Integer.parseInt(w[2]), b(w[3]), b(w[4]), b(w[5]),
                            b(w[6]), b(w[7]), b(w[8]), b(w[9]));
                    break;
                case "role": TestsDemo.sendUSERInfos(rest.split(",")); break;
                case "quit": TestsDemo.mDemo.exit360SDK(); break;
                case "exitnow": TestsDemo.mDemo.a360SDKexit(); break;
                case "settings": TestsDemo.mDemo.doSdkSettings(true); break;
                case "migu": TestsDemo.jumpToMiguTrade(b(w[1])); break;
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
            for (; outside < host.outside.size(); outside++) {
                Intent intent = host.outside.get(outside);
                System.out.println("started " + intent.getComponent() + " " + intent.getExtras());
            }
        }
        System.out.println(host.game.get().isFinishing() ? "game finished" : "end of input");
        host.close();
    }
}
