// Stand-in for the PrivaZa app's SDK (see PridaLin): the answer to a login request (type 1001),
// with the state sent and the authorization code.
package pridalin;

import android.net.Uri;

public class AuthResponse extends WgaBaseResp {
    public static final int TYPE = 1001;

    public String state;
    public String accessToken;  // the authorization code

    @Override
    public void parseUri(Uri uri) {
        super.parseUri(uri);
        if (uri != null) {
            state = uri.getQueryParameter("_pridalin_authresp_state");
            accessToken = uri.getQueryParameter("_pridalin_authresp_code");
        }
    }

    @Override
    public int getType() {
        return TYPE;
    }
}
