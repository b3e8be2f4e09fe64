// Stand-in for the PrivaZa app's SDK (see PridaLin): gets the app's answers.
package pridalin;

import app.util.BaseResp;

public interface WgaEventListener {
    void onResponse(BaseResp baseResp);
}
