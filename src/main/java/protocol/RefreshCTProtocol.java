package protocol;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.AuthProtocolBase;

/**
 * Asks for a new ticket ct (and access token) of a QQ or WeChat login with its ticket ct; an expired ct
 * answers is_timeout 1.
 */
public class RefreshCTProtocol extends AuthProtocolBase {

    private String openId;
    private String ct;

    public RefreshCTProtocol(String appId, String appKey, String openId, String ct) {
        super(appId, appKey);
        this.openId = openId;
        this.ct = ct;
    }

    @Override
    public void fillParameters(JSONObject jsonObject) {
        try {
            jsonObject.put("login_type", "" + LoginType.Native.getLoginName());
            jsonObject.put("grant_type", "refresh_ct");
            jsonObject.put("openid", "" + openId);
            jsonObject.put("ct", "" + ct);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
