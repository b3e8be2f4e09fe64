/*
 * Describes a POST to set_privacy_status whose body holds the game id and rail id given at
 * construction.
 */
package privaza.protocol;

import java.net.URL;

import org.json.JSONObject;

import app.auth.BaseProtocol;
import app.auth.UrlConfig;

public class SetPrivacyStatusProtocol extends BaseProtocol {
    private String gameId;
    private String railId;

    public SetPrivacyStatusProtocol(String gameId, String railId) {
        this.gameId = gameId;
        this.railId = railId;
    }

    @Override
    public URL getUrl() {
        try {
            // The base URL is read from UrlConfig on every getUrl call, not stored.
            return new URL(UrlConfig.getBaseUrl() + "/web/oauth2.0/set_privacy_status");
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
            // Neither value is wrapped with "" +, so a null id leaves its key out of the body
            // rather than sending "null".
            obj.put("game_id", gameId);
            obj.put("rail_id", railId);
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
