/*
 * Describes a POST to judgeTiming whose body sends the rail id, fact type, duration, access token
 * and rail game id given at construction.
 */
package privaza.protocol;

import java.net.URL;

import org.json.JSONObject;

import app.auth.BaseProtocol;
import app.auth.UrlConfig;

public class JudgeTimingProtocol extends BaseProtocol {
    private String railId;
    private int factType;
    private int duration;
    private String accessToken;
    private String railGameId;

    public JudgeTimingProtocol(String railId, int factType, int duration, String accessToken,String railGameId) {
        this.railId = railId;
        this.factType = factType;
        this.duration = duration;
        this.accessToken = accessToken;
        this.railGameId = railGameId;
    }

    @Override
    public URL getUrl() {
        try {
            return new URL(UrlConfig.getBaseUrl() + "/web/oauth2.0/judgeTiming");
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
            obj.put("rail_id", "" + railId);
            // factType and duration go in as JSON numbers, while the other fields are strings.
            obj.put("fact_type", factType);
            obj.put("duration", duration);
            obj.put("access_token", "" + accessToken);
            // Appending "" makes a null rail game id arrive as the text "null".
            obj.put("rail_game_id", railGameId + "");
            return obj;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so checked exceptions pass undeclared;
        // nothing is ever returned, and the return type only lets callers write throw rethrow(th).
        throw (T) thrown;
    }
}
