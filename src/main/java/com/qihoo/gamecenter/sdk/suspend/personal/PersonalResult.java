package com.qihoo.gamecenter.sdk.suspend.personal;

import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.suspend.util.SuspendLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalResult {

    private ArrayList modules;
    private int rank;
    private String appName;
    private boolean hasRank;
    private ArrayList benefits;
    private String packageName;
    private UserInfo user;
    private String skinVertical;
    private String skinHorizontal;

    public static boolean isSupportedKey(String str) {
        return !TextUtils.isEmpty(str) && getFunctionCode(str) != 0;
    }

    public static int getFunctionCode(String str) {
        int i = 0;
        if (!TextUtils.isEmpty(str)) {
            if ("wallet".compareToIgnoreCase(str) == 0)
                i = 67108972;
            else if ("gift".compareToIgnoreCase(str) == 0)
                i = 67108953;
            else if ("service".compareToIgnoreCase(str) == 0)
                i = 67108982;
            else if ("activity".compareToIgnoreCase(str) == 0)
                i = 67108931;
            else if ("officialsite".compareToIgnoreCase(str) == 0)
                i = 67109002;
            else if ("strategy".compareToIgnoreCase(str) == 0)
                i = 67108999;
            else if ("bbs".compareToIgnoreCase(str) == 0) {
                i = 67108933;
            } else if ("friend".compareToIgnoreCase(str) == 0)
                i = 67108947;
            else if ("gold".compareToIgnoreCase(str) == 0)
                i = 67108955;
            else if ("vmall".compareToIgnoreCase(str) == 0)
                i = 67109000;
            else if ("webview".compareToIgnoreCase(str) == 0)
                i = 67109003;
        }
        return i;
    }

    public static String getKeyLabel(String str) {
        String s = "";
        if (!TextUtils.isEmpty(str))
            if ("wallet".compareToIgnoreCase(str) == 0)
                s = "360\u94b1\u5305";
            else if ("gift".compareToIgnoreCase(str) == 0)
                s = "\u6211\u7684\u793c\u5305";
            else if ("service".compareToIgnoreCase(str) == 0)
                s = "\u8d34\u5fc3\u5ba2\u670d";
            else if ("activity".compareToIgnoreCase(str) == 0)
                s = "\u6d3b\u52a8\u4e13\u533a";
            else if ("officialsite".compareToIgnoreCase(str) == 0)
                s = "\u5b98\u7f51";
            else if ("strategy".compareToIgnoreCase(str) == 0)
                s = "\u653b\u7565";
            else if ("bbs".compareToIgnoreCase(str) == 0) {
                s = "\u6e38\u620f\u8bba\u575b";
            } else if ("friend".compareToIgnoreCase(str) == 0)
                s = "\u6211\u7684\u597d\u53cb";
            else if ("gold".compareToIgnoreCase(str) == 0)
                s = "\u91d1\u5e01\u5546\u57ce";
            else if ("vmall".compareToIgnoreCase(str) == 0)
                s = "Vip\u7279\u6743";
            else if ("webview".compareToIgnoreCase(str) == 0)
                s = "\u63a8\u5e7f";
        return s;
    }

    public static PersonalResult parseFromJson(String json,
                                               PersonalResult personalResult, String appName) {
        String json1 = json;
        PersonalResult personalResult1 = personalResult;
        if (!TextUtils.isEmpty(json1)) {
            if (personalResult1 == null)
                personalResult1 = new PersonalResult();
            personalResult1.setPackageName(appName);
            try {
                JSONObject jsonObject = new JSONObject(json1);
                if (jsonObject.has("hasrank"))
                    personalResult1.setHasRank(1 == jsonObject.optInt("hasrank"));
                if (jsonObject.has("user")) {
                    JSONObject j = jsonObject.getJSONObject("user");
                    UserInfo userInfo = new UserInfo();
                    userInfo.setQid(j.optString("qid"));
                    userInfo.setNick(j.optString("nick"));
                    userInfo.setAvatar(j.optString("avatar"));
                    userInfo.setAvatarLarge(j.optString("avatar_large"));
                    userInfo.setWordScore(j.optString("word_score"));
                    userInfo.setWordInvite(j.optString("word_invite"));
                    userInfo.setMobile(j.optString("mobile"));
                    userInfo.setVipLevel(j.optInt("vip_level", 0));
                    userInfo.setVipUrl(j.optString("vip_url", ""));
                    userInfo.setMemberIcon(j.optString("member_icon", ""));
                    userInfo.setMemberUrl(j.optString("member_url", ""));
                    userInfo.setPaidMemberIcon(j.optString("paid_member_icon", ""));
                    userInfo.setPaidMemberUrl(j.optString("paid_member_url", ""));
                    if (com.qihoo.gamecenter.sdk.login.plugin.profile.ProfileManager.getInstance().isLocalProfileEnabled()) {
                        String avatar = com.qihoo.gamecenter.sdk.common.data.AccountData.getAvatar();
                        String nick = com.qihoo.gamecenter.sdk.common.data.AccountData.getNickname();
                        if (!TextUtils.isEmpty(avatar)) {
                            userInfo.setAvatar(avatar);
                            userInfo.setAvatarLarge(avatar);
                        }
                        if (!TextUtils.isEmpty(nick))
                            userInfo.setNick(nick);
                    }
                    personalResult1.setUser(userInfo);
                }
                if (jsonObject.has("module")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("module");
                    ArrayList<ModuleItem> moduleItems = new ArrayList<>();
                    int i = 0;
                    while (true) {
                        if (i < jsonArray.length()) {
                            JSONObject j = jsonArray.getJSONObject(i);
                            ModuleItem moduleItem = new ModuleItem();
                            String s = j.optString("key");
                            if (!isSupportedKey(s)) {
                                SuspendLog.debug("PersonalResult",
                                        "[unsupport]key==" + s);
                            } else {
                                SuspendLog.debug("PersonalResult",
                                        "[support]key==" + s);
                                moduleItem.setKey(s);
                                String val = j.optString("value");
                                moduleItem.setValue(val);
                                if (j.has("packname"))
                                    moduleItem.setPackName(j.optString("packname"));
                                else
                                    moduleItem.setPackName(appName);
                                if (j.has("activityname"))
                                    moduleItem.setActivityName(j.optString("activityname"));
                                else
                                    moduleItem.setActivityName("com.qihoo.gamecenter.sdk.activity.ContainerActivity");
                                if (j.has("function_code"))
                                    moduleItem.setFunctionCode(j.optInt("function_code"));
                                else
                                    moduleItem.setFunctionCode(2049);
                                if (j.has("app_name"))
                                    moduleItem.setAppName(j.optString("app_name"));
                                if (j.has("sms"))
                                    moduleItem.setSms(j.optString("sms"));
                                if (j.has("name"))
                                    moduleItem.setName(j.optString("name"));
                                if (j.has("icon"))
                                    moduleItem.setIcon(j.optString("icon"));
                                moduleItems.add(moduleItem);
                            }
                        } else {
                            personalResult1.setModules(moduleItems);
                            break;
                        }
                        i++;
                    }
                }
                if (jsonObject.has("benefit")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("benefit");
                    ArrayList<BenefitItem> benefitItems = new ArrayList<>();
                    int i = 0;
                    while (true) {
                        if (i < jsonArray.length()) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            BenefitItem benefitItem = new BenefitItem();
                            benefitItem.setId(jsonObject1.optString("id"));
                            benefitItem.setIcon(jsonObject1.optString("icon"));
                            benefitItem.setTitle(jsonObject1.optString("title"));
                            benefitItem.setContent(jsonObject1.optString("content"));
                            benefitItem.setUrl(jsonObject1.optString("url"));
                            benefitItem.setType(jsonObject1.optString("type"));
                            String si = jsonObject1.optString("super");
                            benefitItem.setSuper(!TextUtils.isEmpty(si) && si.compareToIgnoreCase("1") == 0);
                            benefitItem.setFlag(jsonObject1.optString("flag"));
                            benefitItems.add(benefitItem);
                        } else {
                            personalResult1.setBenefits(benefitItems);
                            break;
                        }
                        i++;
                    }
                }
                if (jsonObject.has("skin_vertical"))
                    personalResult1.setSkinVertical(jsonObject.optString("skin_vertical"));
                if (jsonObject.has("skin_horizontal"))
                    personalResult1.setSkinHorizontal(jsonObject.optString("skin_horizontal"));
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return personalResult1;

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

    public void setBenefits(ArrayList arraylist) {
        benefits = arraylist;
    }

    public void setRank(int i) {
        rank = i;
    }

    public void setAppName(String s) {
        appName = s;
    }

    public void setHasRank(boolean flag) {
        hasRank = flag;
    }

    public void setModules(ArrayList arraylist) {
        modules = arraylist;
    }

    public void setPackageName(String s) {
        packageName = s;
    }

    public void setUser(UserInfo userInfo) {
        user = userInfo;
    }

    public void setSkinVertical(String s) {
        skinVertical = s;
    }

    public void setSkinHorizontal(String s) {
        skinHorizontal = s;
    }
}
