/*
 * Describes a POST to check_user_login whose body pairs the caller's open id and token with the
 * app id and key read from the SDK context.
 */
package privaza.protocol;

import java.net.URL;

import org.json.JSONObject;

import app.auth.BaseProtocol;
import app.auth.UrlConfig;
import app.util.SdkUtils;
import sdk.privaza.SdkPlatform;

public class CheckUserLoginProtocol extends BaseProtocol {
    private String openId;
    private String token;

    public CheckUserLoginProtocol(String openId, String token) {
        this.openId = openId;
        this.token = token;
    }

    @Override
    public URL getUrl() {
        try {
            return new URL(UrlConfig.getBaseUrl() + "/web/oauth2.0/check_user_login");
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
            // App id and key are looked up on each getBody call, not at construction, so they come
            // from the context as it is when the body is built.
            obj.put("appid", SdkUtils.getAppId(SdkPlatform.getContext()));
            obj.put("app_key", SdkUtils.getAppKey(SdkPlatform.getContext()));
            // Open id and token go in unwrapped, so a null drops that key from the body.
            obj.put("openid", openId);
            obj.put("token", token);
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
