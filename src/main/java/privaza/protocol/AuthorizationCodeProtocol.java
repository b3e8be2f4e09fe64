package privaza.protocol;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.AuthProtocolBase;

/**
 * Swaps a PrivaZa authorization code and its code verifier for tokens; app id and key go to
 * AuthProtocolBase.
 */
public class AuthorizationCodeProtocol extends AuthProtocolBase {

    private String code;//privaza code
    private String codeVerifier;

    public AuthorizationCodeProtocol(String appId, String appKey, String codeVerifier, String code) {
        super(appId, appKey);
        this.codeVerifier = codeVerifier;
        this.code = code;
    }

    /***
     * 拼接好Post请求的JsonObject。
     */
    @Override
    public void fillParameters(JSONObject jsonObject) {
        try {
            jsonObject.put("login_type", "" + LoginType.PrivaZa.getLoginName());
            jsonObject.put("grant_type", "authorization_code");
            // A null code or verifier is sent as the text "null"; a JSONException is only printed,
            // so the body may be left incomplete.
            jsonObject.put("code", "" + code);
            jsonObject.put("code_verifier", "" + codeVerifier);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
