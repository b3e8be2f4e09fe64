// Stand-in for the PrivaZa app's SDK (see PridaLin): makes its entry object.
package pridalin;

import android.content.Context;

public abstract class PridaLinFactory {
    public static PridaLin create(Context context, String appId, String appKey, boolean checkSignature) {
        return new PridaLin();
    }
}
