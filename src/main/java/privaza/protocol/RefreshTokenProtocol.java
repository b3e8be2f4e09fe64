package privaza.protocol;

import android.net.Uri;

import java.net.URL;

import org.json.JSONObject;

import app.auth.BaseProtocol;
import app.auth.UrlConfig;
import app.util.Logger;

/**
 * Request for refresh_token_proxy; grant_type is sent both as a query parameter and in the JSON
 * body, refresh_token in the body only.
 */
public class RefreshTokenProtocol extends BaseProtocol {

    private String appId;
    private String appKey;
    private String refreshToken;


    public RefreshTokenProtocol(String appId,String appKey,String refreshToken) {
        // Only app id and key are logged; the refresh token is kept out of the log.
        Logger.debug("RefreshTokenProtocol","appid = " +appId +" app_key = " + appKey);
        this.appId = appId;
        this.appKey = appKey;
        this.refreshToken = refreshToken;
    }

    @Override
    public URL getUrl() {
        try {
            // Uri.Builder percent-encodes the query values.
            Uri.Builder builder = Uri.parse(UrlConfig.getBaseUrl()+ "/web/oauth2.0/refresh_token_proxy").buildUpon();
            builder.appendQueryParameter("grant_type", "refresh_token");
            return new URL(builder.build().toString());
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }


    @Override
    public String getMethod() {
        return "POST";
    }

    /**
     * post方式时传递的参数，格式如：
     * jsonObject.put("appid", appid);
     * jsonObject.put("app_key", app_key);
     */
    @Override
    public JSONObject getBody() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appid", ""+ appId);
            jsonObject.put("app_key", ""+appKey);
            jsonObject.put("grant_type", "refresh_token");
            // In the body a null refresh token goes as the text "null".
            jsonObject.put("refresh_token", "" + refreshToken);
            Logger.debug("RefreshTokenProtocol","RefreshTokenProtocol getPostBody");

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
