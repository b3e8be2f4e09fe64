package app.nativelogin;

/**
 * Result of a QQ or WeChat login as NativeLogin fills it; UserInfo.fromLoginResult turns it into
 * the UserInfo the game gets.
 */
public class ThirdPartyLoginResult extends BaseResult
{
    /**
     * Strings start empty rather than null, and booleans start false, so a field NativeLogin
     * leaves unset reads as empty or false.
     */
    public String platformName = "";    // "QQ" or "WeChat"
    public int platform;                // 2 QQ, 1 WeChat
    public String openId = "";
    public String accessToken = "";
    public long accessTokenExpire;      // seconds
    public String railId = "";
    public int isNewUser;
    public String regChannel = "";
    public String nickName = "";
    public int gender;
    public String avatarUrl = "";
    public String extraInfo = "";
    public String agent = "";
    public String pfKey = "";
    public boolean pfKeyEnabled;
    public String railGameId = "";
    public String loginAccountType = "";
    public String originResponse = "";  // the QQ/WeChat answer as it came
    public String birthdate = "";
    public boolean realNameAuth;
    public String confirmCode = "";
    public long confirmCodeExpireTime;
    public String bindList = "";
    public String channelOpenId = "";
    public String healthGameExt = "";
    public String seqId = "";
}
