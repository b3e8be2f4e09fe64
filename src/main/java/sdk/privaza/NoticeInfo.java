/*
 * Carries one notice parsed from a JSON object: its type, title, message, URL, modal flag and
 * extra strings, with status always set to 0.
 */
package sdk.privaza;

import org.json.JSONObject;

public class NoticeInfo {

    public int status = 0;
    public int type;
    public int count;
    public String url;
    public String message;
    public String title;
    public int modal;
    public String data;
    public String ratio;
    public String ruleName;

    /**
     * Missing keys fall back to 0 or "", and a null object leaves every field at its default; the
     * message is read from the key "msg".
     */
    public static NoticeInfo fromJson(JSONObject data) {
        NoticeInfo result = new NoticeInfo();
        result.status = 0;
        if (data != null) {
            result.type = data.optInt("type");
            result.title = data.optString("title");
            result.message = data.optString("msg");
            result.url = data.optString("url");
            result.modal = data.optInt("modal");
            result.data= data.optString("data");
            result.ratio= data.optString("ratio");
            result.ruleName= data.optString("ruleName");
        }
        return result;
    }
}
