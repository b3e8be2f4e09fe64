package protocol;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.AuthProtocolBase;

/**
 * Swaps the openid and access token of a QQ login, or the code of WeChat's answer (as the access
 * token), for the game's login (login_type game_login); the answer carries the ticket ct and the
 * refresh spans.
 */
public class LoginProxyProtocol extends AuthProtocolBase {

    private int os;          // 0 Android
    private int platform;    // 2 QQ, 1 WeChat
    private String openId;
    private String accessToken;

    /**
     * appId and appKey go only to the superclass; this class fills in the rest of the body.
     */
    public LoginProxyProtocol(String appId, String appKey, int os, int platform, String openId, String accessToken) {
        super(appId, appKey);
        this.os = os;
        this.platform = platform;
        this.openId = openId;
        this.accessToken = accessToken;
    }

    @Override
    public void fillParameters(JSONObject jsonObject) {
        // A JSONException is only printed, and the keys already put stay in the body.
        try {
            // Concatenating with "" sends a null value as the text "null" rather than dropping the
            // key.
            jsonObject.put("login_type", "" + LoginType.Native.getLoginName());
            // os and platform go as numbers, not strings.
            jsonObject.put("os", os);
            jsonObject.put("platform", platform);
            jsonObject.put("openid", "" + openId);
            jsonObject.put("access_token", "" + accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
