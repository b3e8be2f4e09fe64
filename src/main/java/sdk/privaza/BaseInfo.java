/*
 * Flat, serializable result handed to the game. fromBaseResult copies the shared fields of a
 * BaseResult, and toJson renders every field with nulls turned into empty strings; toString
 * returns that JSON as text. fromBaseResult does not set data or channelName, so they keep their
 * empty defaults unless set afterwards.
 */
package sdk.privaza;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import app.nativelogin.BaseResult;

/**
 * What the SDK hands to the game. action is the kind: 112 login, 117 logout, 119 notice, 411 web
 * page closed; errorCode the outcome: 0 success, 2 cancelled, others errors.
 */
public class BaseInfo implements Serializable {
    public int action;
    public int errorCode;
    public String errorMessage = "";
    public String detail = "";
    public int source;
    public String tag = "";
    public String data = "";
    public String channelName = "";

    public static BaseInfo fromBaseResult(BaseResult result) {
        BaseInfo info = new BaseInfo();
        // A null result gives action 0 and errorCode 0, which reads as success.
        if (result != null) {
            info.action = result.action;
            info.errorCode = result.errorCode;
            info.errorMessage = result.errorMessage;
            info.detail = result.detail;
            info.source = result.source;
            info.tag = result.tag;
        }
        return info;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // putOpt skips null values, but the fallbacks below keep every key present; a null tag
            // is written as "tag":"".
            jsonObject.putOpt("action", action);
            jsonObject.putOpt("errorCode", errorCode);
            jsonObject.putOpt("errorMessage", errorMessage != null ? errorMessage : "");
            jsonObject.putOpt("detail", detail != null ? detail : "");
            jsonObject.putOpt("source", source);
            jsonObject.putOpt("tag", tag != null ? tag : "");
            jsonObject.putOpt("data", data != null ? data : "");
            jsonObject.putOpt("channelName", channelName != null ? channelName : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
