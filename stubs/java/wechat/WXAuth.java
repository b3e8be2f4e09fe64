// Stand-in for the WeChat SDK's login (the WeChat app is not part of this project): login() hands
// the auth request (app id, scope, state) to the WeChat app's entry screen as the real SDK does;
// logout() forgets the pending request.
package wechat;

import android.content.Context;
import android.content.Intent;

import app.util.AppContext;
import app.util.SdkUtils;

public abstract class WXAuth {
    private static String pendingState;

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
}
