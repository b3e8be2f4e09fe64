/*
 * Describes a POST to get_game_privilege whose body joins launch source, install channel, the
 * fixed platform "android", app id and key with the caller's access token, and logs the body at
 * debug level without the token.
 */
package privaza.protocol;

import java.net.URL;

import org.json.JSONObject;

import app.auth.BaseProtocol;
import app.auth.UrlConfig;
import app.util.Logger;
import app.util.SdkUtils;
import sdk.privaza.SdkPlatform;

public class GamePrivilegeProtocol extends BaseProtocol {
    private String accessToken;

    public GamePrivilegeProtocol(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public URL getUrl() {
        try {
            return new URL(UrlConfig.getBaseUrl() + "/web/oauth2.0/get_game_privilege");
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
            // Here and in the next lines the "" + prefix turns a null from these getters into the
            // text "null" rather than dropping the key.
            obj.put("launch", "" + SdkPlatform.getLaunchFrom());
            obj.put("channel", "" + SdkUtils.getChannel(SdkPlatform.getContext()));
            obj.put("platform", "android");
            obj.put("appid", "" + SdkUtils.getAppId(SdkPlatform.getContext()));
            obj.put("app_key", "" + SdkUtils.getAppKey(SdkPlatform.getContext()));
            // Unwrapped, so a null token drops the key.
            obj.put("access_token", accessToken);
            // The access token is left out of the log.
            JSONObject logged = new JSONObject(obj.toString());
            logged.remove("access_token");
            Logger.debug("GamePrivilegeProtocol", "jsonObject = " + logged);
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
