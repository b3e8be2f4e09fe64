/*
 * Receives a protocol's outcome: a logged-in user with raw JSON, or an error.
 */
package sdk.privaza;

import org.json.JSONObject;

public interface ProtocolListener {
    public void onLogin(UserInfo user, JSONObject data);
    public void onError(BaseInfo err);
}
