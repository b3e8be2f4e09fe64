/*
 * Fills the error code, error text, transaction id and open id from a callback Uri's query
 * parameters; subclasses supply the type.
 */
package app.util;

import android.net.Uri;

public abstract class BaseResp {
    public int errCode;
    public String errStr;
    public String openId;
    public String transactionId;

    public void parseUri(Uri uri) {
        if (uri != null) {
            errCode = parseInt(uri.getQueryParameter("_pridalin_baseresp_errcode"));
            errStr = uri.getQueryParameter("_pridalin_baseresp_errstr");
            transactionId = uri.getQueryParameter("_pridalin_baseresp_transaction");
            openId = uri.getQueryParameter("_pridalin_baseresp_openId");
        }
    }

    public abstract int getType();

    /**
     * Missing or non-numeric text makes valueOf throw, and that becomes 0, so "abc" gives 0.
     */
    public int parseInt(String str) {
        try {
            return Integer.valueOf(str);
        } catch (Exception e) {
            return 0;
        }
    }
}
