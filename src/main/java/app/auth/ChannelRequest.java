/*
 * Describes a GET request for channel info. The access token and channel become query parameters
 * on the base URL, and BaseProtocol then appends plat and sdkversion and sends the request.
 */
package app.auth;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class ChannelRequest extends BaseProtocol {
    // attributes
    private String accessToken;
    private String channel;

    // constructor
    public ChannelRequest(
            String accessToken,
            String channel) {
        this.accessToken = accessToken;
        this.channel = channel;
    }

    // override methods of super class
    @Override
    public String getMethod() {
        return "GET";
    }

    @Override
    public JSONObject getBody() {
        // Never written, because performRequest sends a body only for POST.
        return new JSONObject();
    }

    @Override
    public URL getUrl() {
        Uri.Builder builder = Uri.parse(UrlConfig.getBaseUrl() + "/web/oauth2.0/get_channel_info").buildUpon();
        builder.appendQueryParameter("access_token", accessToken);
        builder.appendQueryParameter("channel", channel);
        try {
            return new URL(builder.build().toString());
        } catch (MalformedURLException e) {
            // The checked exception is rethrown unchanged, and performRequest's outer catch
            // reports it as error -3.
            throw sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
