package resid;

import com.galrovio.GameAssistant.R;

public abstract class LayoutIds {
    /**
     * Not final, so callers read the id when used and do not copy it in as a constant.
     */
    public static int privaza_login_layout = R.layout.privaza_login_layout;
    // The colour of the links in an agreement text.
    public static int linkColor = R.color.privaza_link;
}
