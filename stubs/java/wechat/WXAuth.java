// Stand-in for the WeChat SDK's login (the WeChat app is not part of this project): login() hands
// the auth request (app id, scope, state) to the WeChat app's entry screen as the real SDK does;
// logout() forgets the pending request. WeChat answers into the game's activity with an Intent
// (extras _wxapi_command_type 1, _wxapi_baseresp_errcode/_errstr, _wxapi_sendauth_resp_token the
// code, _wxapi_sendauth_resp_state); the game hands it on and handleIntent reads it.
package wechat;

import android.content.Context;
import android.content.Intent;

import app.util.AppContext;
import app.util.SdkUtils;

public abstract class WXAuth {
    private static String pendingState;

    /** Gets WeChat's auth answer: errCode 0 success (with the code), -2 cancelled, else an error. */
    public interface AuthListener {
        void onAuth(int errCode, String errStr, String code);
    }

    public static void login(String scope) {
        Context context = AppContext.appContext;
        pendingState = "wx_" + System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setClassName("com.tencent.mm", "com.tencent.mm.plugin.base.stub.WXEntryActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("_mmessage_appPackage", context.getPackageName());
        intent.putExtra("_wxapi_appid", SdkUtils.getWxAppId(context));
        intent.putExtra("_wxapi_sendauth_req_scope", scope);
        intent.putExtra("_wxapi_sendauth_req_state", pendingState);
        context.startActivity(intent);
    }

    public static void logout() {
        pendingState = null;
    }

    /** False when the Intent holds no auth answer; one whose state is not the pending request's is an error. */
    public static boolean handleIntent(Intent intent, AuthListener listener) {
        if (intent == null || intent.getIntExtra("_wxapi_command_type", 0) != 1) {
            return false;
        }
        if (pendingState == null || !pendingState.equals(intent.getStringExtra("_wxapi_sendauth_resp_state"))) {
            listener.onAuth(-1, "state mismatch", null);
            return true;
        }
        pendingState = null;
        listener.onAuth(intent.getIntExtra("_wxapi_baseresp_errcode", 0), intent.getStringExtra("_wxapi_baseresp_errstr"),
                intent.getStringExtra("_wxapi_sendauth_resp_token"));
        return true;
    }
}
