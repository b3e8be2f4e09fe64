// Stand-in for the QQ SDK's user info call (QQ's servers are not part of this project): it answers
// on the main thread from the token, with what the user shared in the QQ app's answer (nickname,
// gender, figureurl_qq_2); an invalid or expired token answers ret 100030.
package qqconnect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import qqauth.QQToken;
import qqsdk.UiError;
import qqsdk.UiListener;

public class QQUserInfoProtocol {
    private final QQToken token;

    public QQUserInfoProtocol(Context context, QQToken token) {
        this.token = token;
    }

    public void requestUserInfo(final UiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject info = new JSONObject();
                    if (!token.isSessionValid()) {
                        info.put("ret", 100030);
                        info.put("msg", "token invalid");
                    } else {
                        JSONObject shared = token.getUserInfo();
                        info.put("ret", 0);
                        info.put("msg", "");
                        info.put("nickname", shared.optString("nickname"));
                        info.put("gender", shared.optString("gender"));
                        info.put("figureurl_qq_2", shared.optString("figureurl_qq_2"));
                    }
                    listener.onComplete(info);
                } catch (JSONException e) {
                    listener.onError(new UiError(-4, "user info", e.toString()));
                }
            }
        });
    }
}
