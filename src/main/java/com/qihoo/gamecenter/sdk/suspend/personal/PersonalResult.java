/*
 * Parses a JSON payload into a PersonalResult holding user info, a list of module entries, a list
 * of benefit entries and two skin strings, and offers static lookups from a module key to a
 * function code and a display label. parseFromJson is the entry point: it creates or reuses a
 * result object, stores the package name, and fills each section only when its JSON key is
 * present, so values on a reused object survive when the payload omits them. Module entries are
 * filtered through isSupportedKey, which depends on getFunctionCode returning non-zero only for
 * the keys it lists. A JSONException stops parsing at that point, so sections already filled stay
 * set and later ones are left untouched.
 */
package com.qihoo.gamecenter.sdk.suspend.personal;

import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.data.AccountData;
import com.qihoo.gamecenter.sdk.login.plugin.profile.ProfileManager;
import com.qihoo.gamecenter.sdk.suspend.util.SuspendLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalResult {

    /**
     * Holds ModuleItem entries built by parseFromJson; null until a payload with a "module" array
     * has been fully read.
     */
    private ArrayList modules;
    private int rank;
    private String appName;
    private boolean hasRank;
    /**
     * Holds BenefitItem entries built by parseFromJson; null until a "benefit" array has been
     * fully read.
     */
    private ArrayList benefits;
    /**
     * Set from the appName argument of parseFromJson, not from setAppName.
     */
    private String packageName;
    private UserInfo user;
    private String skinVertical;
    private String skinHorizontal;

    /**
     * True only for keys getFunctionCode recognises, matched without regard to case, so "GIFT"
     * passes while null, "" and unknown keys fail.
     */
    public static boolean isSupportedKey(String key) {
        return !TextUtils.isEmpty(key) && getFunctionCode(key) != 0;
    }

    /**
     * Compares the key case-insensitively against each name in turn; the first match wins, and
     * null, empty or unlisted keys return 0, which doubles as the "unsupported" marker. Inside
     * this class the code only feeds isSupportedKey; a module's stored function code comes from
     * its JSON or the 2049 default.
     */
    public static int getFunctionCode(String key) {
        int functionCode = 0;
        if (!TextUtils.isEmpty(key)) {
            if ("wallet".compareToIgnoreCase(key) == 0)
                functionCode = 67108972;
            else if ("gift".compareToIgnoreCase(key) == 0)
                functionCode = 67108953;
            else if ("service".compareToIgnoreCase(key) == 0)
                functionCode = 67108982;
            else if ("activity".compareToIgnoreCase(key) == 0)
                functionCode = 67108931;
            else if ("officialsite".compareToIgnoreCase(key) == 0)
                functionCode = 67109002;
            else if ("strategy".compareToIgnoreCase(key) == 0)
                functionCode = 67108999;
            else if ("bbs".compareToIgnoreCase(key) == 0) {
                functionCode = 67108933;
            } else if ("friend".compareToIgnoreCase(key) == 0)
                functionCode = 67108947;
            else if ("gold".compareToIgnoreCase(key) == 0)
                functionCode = 67108955;
            else if ("vmall".compareToIgnoreCase(key) == 0)
                functionCode = 67109000;
            else if ("webview".compareToIgnoreCase(key) == 0)
                functionCode = 67109003;
        }
        return functionCode;
    }

    /**
     * Uses the same key set and case-insensitive matching as getFunctionCode, but returns an empty
     * string rather than null for an unknown key.
     */
    public static String getKeyLabel(String key) {
        String label = "";
        if (!TextUtils.isEmpty(key))
            if ("wallet".compareToIgnoreCase(key) == 0)
                label = "360\u94b1\u5305";
            else if ("gift".compareToIgnoreCase(key) == 0)
                label = "\u6211\u7684\u793c\u5305";
            else if ("service".compareToIgnoreCase(key) == 0)
                label = "\u8d34\u5fc3\u5ba2\u670d";
            else if ("activity".compareToIgnoreCase(key) == 0)
                label = "\u6d3b\u52a8\u4e13\u533a";
            else if ("officialsite".compareToIgnoreCase(key) == 0)
                label = "\u5b98\u7f51";
            else if ("strategy".compareToIgnoreCase(key) == 0)
                label = "\u653b\u7565";
            else if ("bbs".compareToIgnoreCase(key) == 0) {
                label = "\u6e38\u620f\u8bba\u575b";
            } else if ("friend".compareToIgnoreCase(key) == 0)
                label = "\u6211\u7684\u597d\u53cb";
            else if ("gold".compareToIgnoreCase(key) == 0)
                label = "\u91d1\u5e01\u5546\u57ce";
            else if ("vmall".compareToIgnoreCase(key) == 0)
                label = "Vip\u7279\u6743";
            else if ("webview".compareToIgnoreCase(key) == 0)
                label = "\u63a8\u5e7f";
        return label;
    }

    /**
     * An empty or null json returns personalResult unchanged, which is null if null was passed in.
     * The appName argument becomes the package name and the default packname of each module.
     */
    public static PersonalResult parseFromJson(String json,
                                               PersonalResult personalResult, String appName) {
        if (!TextUtils.isEmpty(json)) {
            // A passed-in object is updated in place, so the caller's reference and the return
            // value are the same object.
            if (personalResult == null)
                personalResult = new PersonalResult();
            personalResult.setPackageName(appName);
            try {
                JSONObject jsonObject = new JSONObject(json);
                // Only the integer value 1 counts as true, so 0 or 2 give false; when the key is
                // absent the previous value is kept.
                if (jsonObject.has("hasrank"))
                    personalResult.setHasRank(1 == jsonObject.optInt("hasrank"));
                if (jsonObject.has("user")) {
                    // getJSONObject throws if "user" is not an object, which jumps to the catch
                    // and skips modules, benefits and skins.
                    JSONObject user = jsonObject.getJSONObject("user");
                    UserInfo userInfo = new UserInfo();
                    // optString yields an empty string for a missing field, so these setters
                    // receive "" rather than null.
                    userInfo.setQid(user.optString("qid"));
                    userInfo.setNick(user.optString("nick"));
                    userInfo.setAvatar(user.optString("avatar"));
                    userInfo.setAvatarLarge(user.optString("avatar_large"));
                    userInfo.setWordScore(user.optString("word_score"));
                    userInfo.setWordInvite(user.optString("word_invite"));
                    userInfo.setMobile(user.optString("mobile"));
                    userInfo.setVipLevel(user.optInt("vip_level", 0));
                    userInfo.setVipUrl(user.optString("vip_url", ""));
                    userInfo.setMemberIcon(user.optString("member_icon", ""));
                    userInfo.setMemberUrl(user.optString("member_url", ""));
                    userInfo.setPaidMemberIcon(user.optString("paid_member_icon", ""));
                    userInfo.setPaidMemberUrl(user.optString("paid_member_url", ""));
                    // With the local profile enabled, a non-empty stored avatar replaces both
                    // server avatar sizes and a non-empty stored nickname replaces the server
                    // nick; empty local values leave the server values in place.
                    if (ProfileManager.getInstance().isLocalProfileEnabled()) {
                        String avatar = AccountData.getAvatar();
                        String nick = AccountData.getNickname();
                        if (!TextUtils.isEmpty(avatar)) {
                            userInfo.setAvatar(avatar);
                            userInfo.setAvatarLarge(avatar);
                        }
                        if (!TextUtils.isEmpty(nick))
                            userInfo.setNick(nick);
                    }
                    // The whole UserInfo is replaced, so no field of an earlier user carries over.
                    personalResult.setUser(userInfo);
                }
                if (jsonObject.has("module")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("module");
                    ArrayList<ModuleItem> moduleItems = new ArrayList<>();
                    int i = 0;
                    // The list is handed to setModules only after the last entry, so an exception
                    // partway through leaves the previous modules in place.
                    while (true) {
                        if (i < jsonArray.length()) {
                            JSONObject module = jsonArray.getJSONObject(i);
                            ModuleItem moduleItem = new ModuleItem();
                            String key = module.optString("key");
                            // Entries with unsupported keys are logged and dropped, so the list
                            // can be shorter than the JSON array.
                            if (!isSupportedKey(key)) {
                                SuspendLog.debug("PersonalResult",
                                        "[unsupport]key==" + key);
                            } else {
                                SuspendLog.debug("PersonalResult",
                                        "[support]key==" + key);
                                moduleItem.setKey(key);
                                String val = module.optString("value");
                                moduleItem.setValue(val);
                                // Without an explicit packname the entry points at the appName
                                // argument.
                                if (module.has("packname"))
                                    moduleItem.setPackName(module.optString("packname"));
                                else
                                    moduleItem.setPackName(appName);
                                // Without an activityname the entry falls back to the container
                                // activity named here.
                                if (module.has("activityname"))
                                    moduleItem.setActivityName(module.optString("activityname"));
                                else
                                    moduleItem.setActivityName("com.qihoo.gamecenter.sdk.activity.ContainerActivity");
                                // The default 2049 applies whatever the key is; getFunctionCode's
                                // value is not used here.
                                if (module.has("function_code"))
                                    moduleItem.setFunctionCode(module.optInt("function_code"));
                                else
                                    moduleItem.setFunctionCode(2049);
                                // app_name, sms, name and icon are set only when present, so
                                // absent ones keep ModuleItem's own defaults.
                                if (module.has("app_name"))
                                    moduleItem.setAppName(module.optString("app_name"));
                                if (module.has("sms"))
                                    moduleItem.setSms(module.optString("sms"));
                                if (module.has("name"))
                                    moduleItem.setName(module.optString("name"));
                                if (module.has("icon"))
                                    moduleItem.setIcon(module.optString("icon"));
                                moduleItems.add(moduleItem);
                            }
                        } else {
                            personalResult.setModules(moduleItems);
                            break;
                        }
                        i++;
                    }
                }
                // Benefits are not filtered; every array element becomes an item, and the list is
                // stored only after the loop completes.
                if (jsonObject.has("benefit")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("benefit");
                    ArrayList<BenefitItem> benefitItems = new ArrayList<>();
                    int i = 0;
                    while (true) {
                        if (i < jsonArray.length()) {
                            JSONObject benefit = jsonArray.getJSONObject(i);
                            BenefitItem benefitItem = new BenefitItem();
                            benefitItem.setId(benefit.optString("id"));
                            benefitItem.setIcon(benefit.optString("icon"));
                            benefitItem.setTitle(benefit.optString("title"));
                            benefitItem.setContent(benefit.optString("content"));
                            benefitItem.setUrl(benefit.optString("url"));
                            benefitItem.setType(benefit.optString("type"));
                            // True only when the value reads "1": a JSON number 1 becomes "1" via
                            // optString and counts, while "true" or "yes" do not.
                            String superFlag = benefit.optString("super");
                            benefitItem.setSuper(!TextUtils.isEmpty(superFlag) && superFlag.compareToIgnoreCase("1") == 0);
                            benefitItem.setFlag(benefit.optString("flag"));
                            benefitItems.add(benefitItem);
                        } else {
                            personalResult.setBenefits(benefitItems);
                            break;
                        }
                        i++;
                    }
                }
                // Skin strings are stored as given, with no checks on their content.
                if (jsonObject.has("skin_vertical"))
                    personalResult.setSkinVertical(jsonObject.optString("skin_vertical"));
                if (jsonObject.has("skin_horizontal"))
                    personalResult.setSkinHorizontal(jsonObject.optString("skin_horizontal"));
            } catch (JSONException je) {
                // The exception is printed and swallowed, so the caller gets a partly filled
                // object instead of an error.
                je.printStackTrace();
            }
        }
        // Returns the reused object, a new one, or null when both json was empty and no object was
        // passed.
        return personalResult;

    }

    public ArrayList getBenefits() {
        return benefits;
    }

    public int getRank() {
        return rank;
    }

    public ArrayList getModules() {
        return modules;
    }

    public String getPackageName() {
        return packageName;
    }

    public UserInfo getUser() {
        return user;
    }

    public String getSkinVertical() {
        return skinVertical;
    }

    public String getSkinHorizontal() {
        return skinHorizontal;
    }

    public void setBenefits(ArrayList value) {
        benefits = value;
    }

    public void setRank(int value) {
        rank = value;
    }

    public void setAppName(String value) {
        appName = value;
    }

    public void setHasRank(boolean value) {
        hasRank = value;
    }

    public void setModules(ArrayList value) {
        modules = value;
    }

    public void setPackageName(String value) {
        packageName = value;
    }

    public void setUser(UserInfo value) {
        user = value;
    }

    public void setSkinVertical(String value) {
        skinVertical = value;
    }

    public void setSkinHorizontal(String value) {
        skinHorizontal = value;
    }
}
