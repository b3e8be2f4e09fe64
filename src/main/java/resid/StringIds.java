/*
 * Android string resource ids for the login flow's messages, the channel name, the tip for a
 * missing app and the agree and disagree button labels, kept as static fields.
 */
package resid;

import com.galrovio.GameAssistant.R;

// Ids of the SDK's texts.
public abstract class StringIds {
    public static int loginInitMessage = R.string.privaza_login_init;
    public static int nullResponse = R.string.privaza_null_response;
    public static int stateMismatch = R.string.privaza_state_mismatch;
    public static int refreshError = R.string.privaza_refresh_error;
    public static int channel_name_privaza = R.string.channel_name_privaza;
    public static int no_wechat_tip = R.string.no_wechat_tip;
    public static int positiveText = R.string.privaza_agree;
    public static int negativeText = R.string.privaza_disagree;
}
