package protocol;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.AuthProtocolBase;

/**
 * Asks for a new access token of a QQ or WeChat login with its ticket ct; an expired ct
 * answers is_timeout 1.
 */
public class RefreshATProtocol extends AuthProtocolBase {

    private String openId;
    private String ct;

    public RefreshATProtocol(String appId, String appKey, String openId, String ct) {
        super(appId, appKey);
        this.openId = openId;
        this.ct = ct;
    }

    @Override
    public void fillParameters(JSONObject jsonObject) {
        try {
            jsonObject.put("login_type", "" + LoginType.Native.getLoginName());
            // Taken from grantType() so that a subclass can change only this value.
            jsonObject.put("grant_type", grantType());
            jsonObject.put("openid", "" + openId);
            // A null ct is sent as the text "null", not omitted.
            jsonObject.put("ct", "" + ct);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected String grantType() {
        return "refresh_access_token";
    }
}
