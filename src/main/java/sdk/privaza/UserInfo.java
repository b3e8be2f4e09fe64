/*
 * Holds one user's login state and profile, built from a third-party login result and written out
 * as JSON. fromLoginResult copies the result's fields one by one, renaming several, and toJson
 * adds them to the base class's JSON under the keys callers read, with null strings turned into
 * "". toString gives that same JSON text.
 */
package sdk.privaza;

import org.json.JSONException;
import org.json.JSONObject;

import app.nativelogin.ThirdPartyLoginResult;

public class UserInfo extends BaseInfo {

    /**
     * String fields start as "" but fromLoginResult stores null in them when the login result
     * holds null; toJson writes any null as "".
     */
    public String openId = "";
    public String token = "";
    public String uid = "";
    public long tokenExpire;
    public int firstLogin;
    public String regChannelDis = "";
    public String userName = "";
    public int gender;
    public String birthdate = "";
    public String pictureUrl = "";
    public String pf = "";
    public String pfKey = "";
    public boolean realNameAuth;// 是否实名认证
    public int channelId;// 渠道Id
    public String channel = "";// 渠道
    public String channelInfo = "";// 渠道信息
    public String confirmCode = "";// 渠道确认码
    public long confirmCodeExpireTime; // 渠道确认码过期时间
    public String bindList = ""; // 可用登录方式列表
    public String channelOpenId = ""; // 渠道openId
    public String healthGameExt = ""; // 游戏防沉迷
    public String seqId = ""; // 防沉迷请求id
    public String railGameId = ""; // rail上报游戏id
    /**
     * No default, unlike the fields above; fromLoginResult sets wgLoginAccountType but not
     * wgClientId, which stays null unless a caller assigns it.
     */
    public String wgLoginAccountType;
    public String wgClientId;


    public UserInfo() {
    }

    /**
     * Copies a third-party login result, including its base fields, into a new UserInfo, mapping
     * names such as accessToken to token, railId to uid, nickName to userName and avatarUrl to
     * pictureUrl. A null result yields an info with default values.
     */
    public static UserInfo fromLoginResult(ThirdPartyLoginResult loginResult) {
        UserInfo info = new UserInfo();
        if(loginResult != null) {
            info.action = loginResult.action;
            info.errorCode = loginResult.errorCode;
            info.errorMessage = loginResult.errorMessage;
            info.detail = loginResult.detail;
            info.source = loginResult.source;
            // The "" prefix turns tag into a string whatever its source type.
            info.tag = "" + loginResult.tag;
            info.openId = loginResult.openId;
            info.token = loginResult.accessToken;
            info.uid = loginResult.railId;
            info.tokenExpire = loginResult.accessTokenExpire;
            info.firstLogin = loginResult.isNewUser;
            info.regChannelDis = loginResult.regChannel;
            info.userName = loginResult.nickName;
            info.gender = loginResult.gender;
            info.birthdate = loginResult.birthdate;
            info.pictureUrl = loginResult.avatarUrl;
            info.pf = loginResult.agent;
            info.pfKey = loginResult.pfKey;
            info.realNameAuth = loginResult.realNameAuth;

            // The numeric platform becomes channelId and its name becomes channel, the value
            // handleFront compares with the launch source.
            info.channelId = loginResult.platform;
            info.channel = loginResult.platformName;
            info.channelInfo = loginResult.extraInfo;
            info.confirmCode = loginResult.confirmCode;
            info.confirmCodeExpireTime = loginResult.confirmCodeExpireTime;
            info.bindList = loginResult.bindList;
            info.channelOpenId = loginResult.channelOpenId;
            info.healthGameExt = loginResult.healthGameExt;
            info.seqId = loginResult.seqId;
            info.railGameId = loginResult.railGameId;
            info.wgLoginAccountType = loginResult.loginAccountType;
        }
        return info;
    }

    @Override
    public JSONObject toJson() {
        // Starts from the base class's JSON so base fields and these share one object; some keys
        // differ from field names, e.g. openId is written as openID and railGameId as
        // rail_game_id.
        JSONObject jsonObject = super.toJson();
        try {
            // Each null string is written as "", so putOpt, which skips null values, always adds
            // the key.
            jsonObject.putOpt("openID", openId != null ? openId : "");
            jsonObject.putOpt("token", token != null ? token : "");
            jsonObject.putOpt("uid", uid != null ? uid : "");
            jsonObject.putOpt("tokenExpire", tokenExpire);
            jsonObject.putOpt("firstLogin", firstLogin);
            jsonObject.putOpt("regChannelDis", regChannelDis != null ? regChannelDis : "");
            jsonObject.putOpt("userName", userName != null ? userName : "");
            jsonObject.putOpt("gender", gender);
            jsonObject.putOpt("birthdate", birthdate != null ? birthdate : "");
            jsonObject.putOpt("pictureUrl", pictureUrl != null ? pictureUrl : "");
            jsonObject.putOpt("pf", pf != null ? pf : "");
            jsonObject.putOpt("pfKey", pfKey != null ? pfKey : "");
            jsonObject.putOpt("realNameAuth", realNameAuth);
            jsonObject.putOpt("channelID", channelId);
            jsonObject.putOpt("channel", channel != null ? channel : "");
            jsonObject.putOpt("channelInfo", channelInfo != null ? channelInfo : "");
            jsonObject.putOpt("confirmCode", confirmCode != null ? confirmCode : "");
            jsonObject.putOpt("confirmCodeExpireTime", confirmCodeExpireTime);
            jsonObject.putOpt("bindList", bindList != null ? bindList : "");
            jsonObject.putOpt("channelOpenID", channelOpenId != null ? channelOpenId : "");
            jsonObject.putOpt("healthGameExt", healthGameExt != null ? healthGameExt : "");
            jsonObject.putOpt("seqID", seqId != null ? seqId : "");
            jsonObject.putOpt("rail_game_id", railGameId != null ? railGameId : "");
            jsonObject.putOpt("wgLogin_account_type", wgLoginAccountType != null ? wgLoginAccountType : "");
            jsonObject.putOpt("wgClient_id", wgClientId != null ? wgClientId : "");
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        // Gives the JSON text of toJson, so it includes the token and every other field.
        return toJson().toString();
    }

}
