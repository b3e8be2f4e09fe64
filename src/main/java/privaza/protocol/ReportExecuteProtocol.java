/*
 * Describes a POST to reportExecute whose body carries the rail id, rule name, trace id, access
 * token and rail game id given at construction.
 */
package privaza.protocol;

import java.net.URL;

import org.json.JSONObject;

import app.auth.BaseProtocol;
import app.auth.UrlConfig;

public class ReportExecuteProtocol extends BaseProtocol {
    private String railId;
    private String ruleName;
    private String traceId;
    private String accessToken;
    private String railGameId;

    /**
     * Values are stored unchecked; nothing is validated before getBody reads them.
     */
    public ReportExecuteProtocol(String railId, String ruleName, String traceId, String accessToken, String railGameId) {
        this.railId = railId;
        this.ruleName = ruleName;
        this.traceId = traceId;
        this.accessToken = accessToken;
        this.railGameId = railGameId;
    }

    @Override
    public URL getUrl() {
        try {
            return new URL(UrlConfig.getBaseUrl() + "/web/oauth2.0/reportExecute");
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
            JSONObject jsonObject = new JSONObject();
            // Rail id, access token and rail game id are wrapped with "" +, so a null arrives as
            // the text "null".
            jsonObject.put("rail_id", "" + railId);
            // Rule name and trace id go in unwrapped; a null for either leaves that key out of the
            // body.
            jsonObject.put("rule_name", ruleName);
            jsonObject.put("trace_id", traceId);
            jsonObject.put("access_token", "" + accessToken);
            jsonObject.put("rail_game_id", "" + railGameId);
            return jsonObject;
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
