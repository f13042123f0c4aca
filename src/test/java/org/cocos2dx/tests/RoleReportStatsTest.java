package org.cocos2dx.tests;

import static org.junit.Assert.assertEquals;

import com.qihoo.qpush.report.QHStatAgent;
import com.qihoo.qpush.report.StatsAwait;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StatsHost;
import standin.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class RoleReportStatsTest {
    private static StatsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StatsHost.start();
    }

    @Test
    public void theRoleReportEndsOnTheStatsServer() throws Exception {
        GameHost host = new GameHost();
        TestsDemo.sendUSERInfos(new String[] {"S1", "r1", "Role", "3", "Mage", "f", "30", "900", "2",
                "100", "77", "Party", "1", "Chief", "1", "1", "555", "60", "Friend", "levelup"});
        host.settle();
        QHStatAgent.upload(host.game.get());
        StatsAwait.until("the role event", () -> StatsHost.event(server, "roleInfo") != null);
        JSONObject attrs = StatsHost.event(server, "roleInfo").getJSONObject("attrs");
        assertEquals("levelup", attrs.getString("type"));
        assertEquals("r1", attrs.getString("roleid"));
        JSONObject relation = attrs.getJSONArray("relations").getJSONObject(0);
        assertEquals(555, relation.getInt("roleid"));
        assertEquals("Friend", relation.getString("nexusname"));
        assertEquals(2, attrs.getInt("vip"));
        host.close();
    }
}
