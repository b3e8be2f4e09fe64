/*
 * Receives login results together with the server JSON, plus other notices such as logout and
 * refresh updates.
 */
package app.nativelogin;

import org.json.JSONObject;

public interface LoginListener 
{
	void onLoginResult(ThirdPartyLoginResult result, JSONObject original);
	void onNotify(BaseResult result);
}
