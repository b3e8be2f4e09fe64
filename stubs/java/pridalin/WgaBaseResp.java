// Stand-in for the PrivaZa app's SDK (see PridaLin): the base of the app's answers; an app
// registers it with registry.ApiRegistry to take them.
package pridalin;

import app.util.BaseResp;

public abstract class WgaBaseResp extends BaseResp {
}
