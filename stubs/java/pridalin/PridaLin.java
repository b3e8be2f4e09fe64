// Stand-in for the PrivaZa app's SDK (the PrivaZa app is not part of this project). The app
// answers by starting the game's entry activity with a data Uri whose query carries the answer:
// _pridalin_command_type (1001 a login), _pridalin_baseresp_errcode/_errstr, and for a login
// _pridalin_authresp_state and _pridalin_authresp_code. handleIntent reads it into the answer
// object and hands that to the listener.
package pridalin;

import android.content.Intent;
import android.net.Uri;

import registry.ApiRegistry;

public class PridaLin {
    public void setAppId(String appId) {
    }

    /** False when the Intent holds no answer this app takes. */
    public boolean handleIntent(Intent intent, WgaEventListener listener) {
        Uri uri = intent != null ? intent.getData() : null;
        if (uri == null || listener == null) {
            return false;
        }
        WgaBaseResp resp = null;
        if (String.valueOf(AuthResponse.TYPE).equals(uri.getQueryParameter("_pridalin_command_type"))) {
            resp = new AuthResponse();
        }
        if (resp == null || !ApiRegistry.accepts(resp)) {
            return false;
        }
        resp.parseUri(uri);
        listener.onResponse(resp);
        return true;
    }
}
