package com.qihoo.gamecenter.sdk.suspend.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qihoo.gamecenter.sdk.login.plugin.config.PluginSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersonalResultTest {
    private static final String JSON = "{\"hasrank\":1,"
            + "\"user\":{\"qid\":\"1001\",\"nick\":\"server\",\"avatar\":\"http://a/1.png\",\"vip_level\":3},"
            + "\"module\":[{\"key\":\"gift\",\"value\":\"http://g\"},{\"key\":\"unknown\"},"
            + "{\"key\":\"WALLET\",\"packname\":\"p.w\",\"activityname\":\"p.w.Main\",\"function_code\":7,\"name\":\"Wallet\"}],"
            + "\"benefit\":[{\"id\":\"b1\",\"super\":\"1\",\"title\":\"T\"}],"
            + "\"skin_vertical\":\"v.png\",\"skin_horizontal\":\"h.png\"}";

    @Test
    public void parsesSupportedModulesWithTheirDefaults() {
        PluginSettings.clearSession();
        PersonalResult result = PersonalResult.parseFromJson(JSON, null, "org.game");
        assertEquals("org.game", result.getPackageName());
        assertEquals("server", result.getUser().nick);
        assertEquals(3, result.getUser().vipLevel);
        assertEquals(2, result.getModules().size());
        ModuleItem gift = (ModuleItem) result.getModules().get(0);
        assertEquals("org.game", gift.packName);
        assertEquals("com.qihoo.gamecenter.sdk.activity.ContainerActivity", gift.activityName);
        assertEquals(2049, gift.functionCode);
        ModuleItem wallet = (ModuleItem) result.getModules().get(1);
        assertEquals("p.w.Main", wallet.activityName);
        assertEquals(7, wallet.functionCode);
        assertTrue(((BenefitItem) result.getBenefits().get(0)).isSuper);
        assertEquals("v.png", result.getSkinVertical());
        assertEquals("h.png", result.getSkinHorizontal());
    }

    @Test
    public void theSignedInProfileReplacesTheServersNickAndAvatar() {
        PluginSettings.setAccessToken("tok");
        PluginSettings.setNickname("local");
        PluginSettings.setAvatarUrl("file:///me.png");
        try {
            PersonalResult reused = new PersonalResult();
            PersonalResult result = PersonalResult.parseFromJson(JSON, reused, "org.game");
            assertEquals(reused, result);
            assertEquals("local", result.getUser().nick);
            assertEquals("file:///me.png", result.getUser().avatarLarge);
        } finally {
            PluginSettings.clearSession();
        }
    }

    @Test
    public void keysMapToFunctionCodesAndLabels() {
        assertEquals(67108953, PersonalResult.getFunctionCode("Gift"));
        assertEquals("Vip特权", PersonalResult.getKeyLabel("vmall"));
        assertFalse(PersonalResult.isSupportedKey("unknown"));
        assertFalse(PersonalResult.isSupportedKey(""));
        assertEquals("", PersonalResult.getKeyLabel("unknown"));
    }
}
