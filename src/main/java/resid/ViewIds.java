/*
 * Resource ids of the login page's close, ok and fail buttons and its two login-method buttons,
 * kept as static fields.
 */
package resid;

import com.galrovio.GameAssistant.R;

// Views of the login page.
public abstract class ViewIds {
    public static int privaza_login_close_btn = R.id.privaza_login_close_btn;
    public static int privaza_login_qq_btn = R.id.privaza_login_qq_btn;
    public static int privaza_login_wx_btn = R.id.privaza_login_wx_btn;
    public static int privaza_login_ok_btn = R.id.privaza_login_ok_btn;
    public static int privaza_login_fail_btn = R.id.privaza_login_fail_btn;
}
