// Stand-in for the QQ SDK (the QQ app is not part of this project). login() opens the QQ app's
// login screen for a result (request code 11101). The QQ app answers in the result Intent: extra
// "key_response", a JSON text (ret, openid, access_token, expires_in, and what the user shares:
// nickname, gender, figureurl_qq_2), or "key_error_code"/"key_error_msg"; RESULT_CANCELED is a
// cancel. onActivityResultData reads that answer, so a test can play the QQ app.
package qqsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import qqauth.QQToken;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;

    private static boolean permissionGranted;
    private static JSONObject lastAnswer = new JSONObject();

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void login(Activity activity, String scope, UiListener listener) {
        if (!permissionGranted) {
            listener.onError(new UiError(-1, "permission not granted", null));
            return;
        }
        Intent intent = new Intent();
        intent.setClassName("com.tencent.mobileqq", "com.tencent.open.agent.AgentActivity");
        intent.putExtra("client_id", token.getAppId());
        intent.putExtra("scope", scope);
        try {
            activity.startActivityForResult(intent, REQUEST_LOGIN);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(-1, "QQ not installed", e.toString()));
        }
    }

    /** Reads the QQ app's answer; false when the result is not a QQ login's. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, UiListener listener) {
        if (requestCode != REQUEST_LOGIN || listener == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return true;
        }
        if (data == null) {
            listener.onError(new UiError(-6, "no answer", null));
            return true;
        }
        int errorCode = data.getIntExtra("key_error_code", 0);
        if (errorCode != 0) {
            listener.onError(new UiError(errorCode, data.getStringExtra("key_error_msg"), data.getStringExtra("key_error_detail")));
            return true;
        }
        try {
            JSONObject answer = new JSONObject(data.getStringExtra("key_response"));
            lastAnswer = answer;
            listener.onComplete(answer);
        } catch (JSONException | NullPointerException e) {
            listener.onError(new UiError(-4, "answer is not JSON", String.valueOf(e)));
        }
        return true;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    /** The token; it carries what the user shared in the QQ app's answer for this openid. */
    public QQToken getQQToken() {
        if (TextUtils.equals(token.getOpenId(), lastAnswer.optString("openid"))) {
            token.setUserInfo(lastAnswer);
        }
        return token;
    }

    public void logout(Context context) {
        token.setAccessToken(null, "0");
        token.setOpenId(null);
        token.setUserInfo(new JSONObject());
    }
}
