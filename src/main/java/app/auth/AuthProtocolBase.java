/*
 * Builds the POST requests sent to the union login endpoint. getBody puts the app id and key into
 * a new JSON object and then passes it to the subclass's fillParameters. getUrl joins the
 * configured base URL with a fixed path. LoginType maps each login kind to the name string it
 * carries.
 */
package app.auth;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AuthProtocolBase extends BaseProtocol {
    // attributes
    private String appId;
    private String appKey;

    // constructor
    public AuthProtocolBase(
            String appId,
            String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    // override method of super class
    @Override
    public String getMethod() {
        return "POST";
    }

    /**
     * Called from getBody after appid and app_key are set, so a subclass adds its fields to the
     * same object and can overwrite those two keys.
     */
    public abstract void fillParameters(JSONObject body);

    @Override
    public JSONObject getBody() {
        // appid
        JSONObject body = new JSONObject();
        try {
            // Because of the empty-string concatenation, a null id or key is sent as the text
            // "null".
            body.put("appid", "" + this.appId);
            body.put("app_key", "" + this.appKey);
            fillParameters(body);
        } catch (JSONException e) {
            // A JSON error is only printed, and the body is still returned with whatever fields
            // were put before the failure.
            e.printStackTrace();
        }
        return body;
    }

    @Override
    public URL getUrl() {
        try {
            return new URL(UrlConfig.getBaseUrl() + "/web/oauth2.0/union_login");
        } catch (MalformedURLException e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    public enum LoginType {
        PrivaZa("privaza_login"),
        MSDK("msdk_login"),
        Native("game_login");

        String loginName;

        LoginType(String loginName) {
            this.loginName = loginName;
        }

        public String getLoginName() {
            return loginName;
        }
    }
}
