/*
 * Describes a POST to the check_permission path under the configured base URL, whose JSON body
 * carries only the access token given at construction.
 */
package privaza.protocol;

import java.net.URL;

import org.json.JSONObject;

import app.auth.BaseProtocol;
import app.auth.UrlConfig;

public class CheckPermissionProtocol extends BaseProtocol {
    private String accessToken;

    public CheckPermissionProtocol(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public URL getUrl() {
        try {
            // A MalformedURLException from a bad base URL leaves through rethrow unchecked.
            return new URL(UrlConfig.getBaseUrl() + "/web/oauth2.0/check_permission");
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
            // A null token is put as is, and org.json then leaves the key out of the body.
            obj.put("access_token", accessToken);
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
