/*
 * Receives the parsed reply on success, or an error code and message.
 */
package app.auth;

import org.json.JSONObject;

public interface ProtocolCallback {
    void onSuccess(JSONObject data);

    void onFail(int error, String errorMsg);
}
