/*
 * Describes a POST to judgeLogin whose body carries the app id, key, access token and rail game id
 * given at construction, plus client_platform fixed to "android".
 */
package privaza.protocol;

import java.net.URL;

import org.json.JSONObject;

import app.auth.BaseProtocol;
import app.auth.UrlConfig;

public class JudgeLoginProtocol extends BaseProtocol {
    private String appId;
    private String appKey;

    private String accessToken;
    private String railGameId;

    /**
     * Stores the four values as given; nothing is checked until getBody reads them.
     */
    public JudgeLoginProtocol(String appId, String appKey, String accessToken, String railGameId) {
        this.appId = appId;
        this.appKey = appKey;
        this.accessToken = accessToken;
        this.railGameId = railGameId;
    }

    @Override
    public URL getUrl() {
        try {
            return new URL(UrlConfig.getBaseUrl() + "/web/oauth2.0/judgeLogin");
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
            // A null here arrives as the text "null".
            obj.put("appid", "" + appId);
            obj.put("app_key", "" + appKey);
            obj.put("client_platform", "android");
            obj.put("access_token", "" + accessToken);
            // railGameId alone is put unwrapped, so when it is null the rail_game_id key is absent
            // instead.
            obj.put("rail_game_id", railGameId);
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
