/*
 * Tests the SDK's start-up and lifecycle, the PrivaZa login page, the WeChat channel and logout,
 * on top of PrivaZaTestBase. Each test launches the game activity, sometimes with a launchfrom
 * extra, and drives a login or logout. It then waits with await for the observer's lists and for
 * sdk_report requests, counted by report type. The outside apps are played by hand. The WeChat
 * answer is an intent built by answerWeChat and delivered to the game activity through newIntent.
 * The login page is the activity the SDK started, opened through openStarted.
 */
package sdk.privaza;

import static testing.Await.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galrovio.GameAssistant.R;
import com.tencent.privaza.opensdk.activity.WGALoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Init and lifecycle, the login page, WeChat login, logout. */
public class LoginSdkTest extends PrivaZaTestBase {

    @Test
    public void initReportsForegroundAndLaunchFromQQAsksForLogin() throws Exception {
        // With launchfrom sq_gamecenter and nobody logged in, the test expects launch-from to read
        // as QQ and a note asking for login: action 119, error 1012, and the channel as JSON data.
        launch(new Intent().putExtra("launchfrom", "sq_gamecenter"));
        await(() -> notes.size() == 1 && reports("200001") == 1);
        // No channel is configured in the test app, so the apk channel reads as -1.
        assertEquals("-1", SdkPlatform.getApkChannel());
        assertEquals("QQ", SdkPlatform.getLaunchFrom());
        assertEquals(119, notes.get(0).action);
        assertEquals(1012, notes.get(0).errorCode);
        assertEquals("{\"channel\":\"QQ\"}", notes.get(0).data);
    }

    @Test
    public void loginPageCloseIsACancelledLogin() throws Exception {
        launch(null);
        LoginManager.login("PrivaZa", "", "", "");
        WGALoginActivity page = openStarted(WGALoginActivity.class);
        // The login page shows a dialog as soon as it opens.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        page.findViewById(R.id.privaza_login_close_btn).performClick();
        // Closing the page counts as a cancelled login: errorCode 2 and action 112 on the PrivaZa
        // channel. Exactly one report each of types 201002, 200003 and 201000 is expected.
        await(() -> logins.size() == 1 && reports("201002") == 1 && reports("200003") == 1);
        assertTrue(page.isFinishing());
        assertEquals(2, logins.get(0).errorCode);
        assertEquals(112, logins.get(0).action);
        assertEquals("PrivaZa", logins.get(0).channel);
        assertEquals(1, reports("201000"));
    }

    @Test
    public void weChatNotInstalledFailsWithItsMessage() throws Exception {
        launch(null);
        // No WeChat package is installed in Robolectric's package manager, so the login fails at
        // once with -1. A toast repeats the message followed by the error code.
        LoginManager.login("WeChat", "", "", "");
        await(() -> logins.size() == 1);
        assertEquals(-1, logins.get(0).errorCode);
        assertEquals(string(R.string.privaza_wx_not_installed), logins.get(0).errorMessage);
        assertEquals("WeChat", logins.get(0).channel);
        assertEquals(1, logins.get(0).channelId);
        assertEquals(logins.get(0).errorMessage + " 错误码:-1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutNotifiesBroadcastsStopsTimersAndClears() throws Exception {
        // The last two spans, 60 and 120, would fire many times within the three hours idled below
        // unless logout stops the timers.
        server.setSpans(300, 30, 60, 120);
        GameActivity game = launch(null);
        loginQQ(game, "qq_10");
        // A one-element array, so the anonymous receiver can increment the count.
        final int[] broadcasts = {0};
        LocalBroadcastManager.getInstance(game).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { broadcasts[0]++; }
        }, new IntentFilter("WX_LOCAL_MSG_LOGOUT"));
        LoginManager.logout("", "", false);
        await(() -> notes.size() == 1 && broadcasts[0] == 1 && reports("200006") == 1);
        assertEquals(117, notes.get(0).action);
        assertEquals(0, notes.get(0).errorCode);
        assertEquals(string(R.string.privaza_logout_msg), notes.get(0).errorMessage);
        assertNull(LoginManager.getLoginResult());
        // Logout sends a second judgeTiming request, with fact_type 13.
        await(() -> server.requests("judgeTiming").size() == 2);
        assertEquals(13, server.requests("judgeTiming").get(1).optInt("fact_type"));
        // Counts check_user_login and union_login requests, idles three simulated hours and
        // expects no new ones, which shows that logout cancelled both timers.
        int timed = server.requests("check_user_login").size() + server.requests("union_login").size();
        idleFor(Duration.ofHours(3));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(timed, server.requests("check_user_login").size() + server.requests("union_login").size());
    }

    @Test
    public void weChatInstalledHandsTheLoginToWeChatWhoseAnswerThroughTheGamesNewIntentFinishesIt() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registering the WeChat package name makes the SDK treat WeChat as installed, so login
        // starts an intent to it instead of failing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        launch(null);
        LoginManager.login("WeChat", "", "", "");
        Intent toWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        assertEquals("snsapi_userinfo", toWeChat.getStringExtra("_wxapi_sendauth_req_scope"));
        shadowOf(Looper.getMainLooper()).idle();
        // The login waits for WeChat's answer, so no result is reported yet.
        assertTrue(logins.isEmpty());

        // WeChat answers into the game's activity, which hands its intents on.
        game.newIntent(answerWeChat(toWeChat, 0, server.issueWeChatCode("carol")));
        // The code is issued by the server for user carol, and one get_profile request is
        // expected; the stored result must equal the reported one.
        await(() -> logins.size() == 1);
        assertEquals(0, logins.get(0).errorCode);
        assertEquals(1, logins.get(0).channelId);
        assertEquals("carol", logins.get(0).openId);
        assertEquals(1, server.requests("get_profile").size());
        assertEquals(logins.get(0).toString(), LoginManager.getLoginResult().toString());

        LoginManager.login("WeChat", "", "", "");
        // An answer with errCode -2 and no code ends as a cancelled login, errorCode 2, the same
        // as closing the login page.
        game.newIntent(answerWeChat(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), -2, null));
        await(() -> logins.size() == 2);
        assertEquals(2, logins.get(1).errorCode);
    }

    /**
     * Echoes the request's state back so the answer matches the pending request. errstr depends
     * only on whether errCode is 0.
     */
    private static Intent answerWeChat(Intent request, int errCode, String code) {
        return new Intent().putExtra("_wxapi_command_type", 1).putExtra("_wxapi_baseresp_errcode", errCode)
                .putExtra("_wxapi_baseresp_errstr", errCode == 0 ? "ok" : "cancelled")
                .putExtra("_wxapi_sendauth_resp_token", code)
                .putExtra("_wxapi_sendauth_resp_state", request.getStringExtra("_wxapi_sendauth_req_state"));
    }

    @Test
    public void loginPageBackCancelsAndItsNoticeShowsOnce() throws Exception {
        launch(null);
        LoginManager.login("PrivaZa", "", "", "");
        // Back on the page cancels the login just as the close button does.
        openStarted(WGALoginActivity.class).onBackPressed();
        await(() -> logins.size() == 1);
        assertEquals(2, logins.get(0).errorCode);
        // After the dialog record is reset, reopening the page shows no dialog, so the page's
        // notice appears only once.
        ShadowDialog.reset();
        LoginManager.login("PrivaZa", "", "", "");
        openStarted(WGALoginActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void loginPageButtons() throws Exception {
        launch(null);
        LoginManager.login("PrivaZa", "", "", "");
        WGALoginActivity page = openStarted(WGALoginActivity.class);
        // Without WeChat installed, the WeChat button only shows a toast.
        page.findViewById(R.id.privaza_login_wx_btn).performClick();
        assertEquals(string(R.string.no_wechat_tip), ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.privaza_login_qq_btn).performClick();
        // The QQ button starts the QQ request for result from the page itself, not from the game
        // activity.
        Intent toQQ = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("com.tencent.mobileqq", toQQ.getComponent().getPackageName());
        await(() -> reports("201001") == 1);
        assertEquals(View.INVISIBLE, page.findViewById(R.id.privaza_login_ok_btn).getVisibility());
    }

    @Test
    public void launchFromAnotherChannelWhileLoggedInAsksToSwitchUser() throws Exception {
        GameActivity game = launch(null);
        loginQQ(game, "qq_11");
        // While logged in on QQ, a launch from privaza_app_gamecenter is expected to yield note
        // 1013 with PrivaZa as the channel.
        SdkPlatform.onNewIntent(new Intent().putExtra("launchfrom", "privaza_app_gamecenter"));
        await(() -> notes.size() == 1);
        assertEquals(1013, notes.get(0).errorCode);
        assertEquals("{\"channel\":\"PrivaZa\"}", notes.get(0).data);
    }

    @Test
    public void heartbeatOnlyWhileLoggedInAndInFront() throws Exception {
        launch(null);
        // Before login, 31 simulated seconds produce no 200004 report; the sleep lets any stray
        // request finish first.
        idleFor(Duration.ofSeconds(31));
        Thread.sleep(200);
        assertEquals(0, reports("200004"));
        loginQQ(game.get(), "qq_12");
        // After login, 31 seconds produce exactly one 200004 report.
        idleFor(Duration.ofSeconds(31));
        await(() -> reports("200004") == 1);
        // With the game paused and stopped, 62 more seconds add no further reports.
        game.pause().stop();
        idleFor(Duration.ofSeconds(62));
        Thread.sleep(200);
        assertEquals(1, reports("200004"));
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
