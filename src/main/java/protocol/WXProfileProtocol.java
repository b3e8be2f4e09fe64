/*
 * Describes one POST request for BaseProtocol's caller. The URL is the configured base URL plus
 * the profile path, and the body is a JSON object with the app id, key and access token. Checked
 * exceptions from building either one go out unchanged through rethrow rather than wrapped.
 */
package protocol;

import java.net.URL;

import org.json.JSONObject;

import app.auth.BaseProtocol;
import app.auth.UrlConfig;

/**
 * Request for get_profile: the nick name, avatar and gender of a WeChat login.
 */
public class WXProfileProtocol extends BaseProtocol {
    private String appId;
    private String appKey;
    private String accessToken;

    public WXProfileProtocol(String appId, String appKey, String accessToken) {
        this.appId = appId;
        this.appKey = appKey;
        this.accessToken = accessToken;
    }

    @Override
    public URL getUrl() {
        try {
            return new URL(UrlConfig.getBaseUrl() + "/web/oauth2.0/get_profile");
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public JSONObject getBody() {
        try {
            JSONObject obj = new JSONObject();
            // Concatenating with "" turns a null field into the text null instead of dropping the
            // key.
            obj.put("appid", "" + appId);
            obj.put("app_key", "" + appKey);
            obj.put("access_token", "" + accessToken);
            return obj;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
