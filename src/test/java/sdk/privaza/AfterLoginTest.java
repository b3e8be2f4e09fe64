/*
 * Tests what follows a login on the QQ channel: the privacy dialog, login instructions, play-time
 * reports, privileges, periodic checks, token refresh and ticket timeout, and the web page. Each
 * test first configures SignInServer (policy, instructions, privileges or timer spans). It then
 * logs in through loginQQ, or through login plus answerQQ, and checks the callbacks that
 * PrivaZaTestBase's observer collected in logins, notes, notices and privileges, along with the
 * requests the server recorded. Timed behaviour is driven by idleFor on the main looper, followed
 * by await, because the server's answers arrive on other threads. The last test drives
 * WGAWebActivity directly, without a login.
 */
package sdk.privaza;

import static testing.Await.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.parcel.ParcelableTriple;
import app.webjs.JsBridge;

import com.galrovio.GameAssistant.R;
import com.tencent.privaza.opensdk.activity.WGAWebActivity;

import event.EventDispatcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** After a login answered by the backend stand-in: privacy, judgement, play time, privileges and checks, refresh, the web page. */
public class AfterLoginTest extends PrivaZaTestBase {

    @Test
    public void privacyPolicyLinksOpenTheWebPageAndAcceptGoesOn() throws Exception {
        // A policy with one link whose name appears in the description text, so the dialog's
        // message should carry exactly one clickable span.
        server.setPrivacyPolicy(new JSONObject().put("privacy_policy_title", "隐私政策").put("privacy_descriptions", "请阅读《隐私政策》")
                .put("privacy_policy_list", new JSONArray().put(new JSONObject().put("privacy_policy_name", "《隐私政策》").put("privacy_policy_url", "https://privacy.example/p"))));
        GameActivity game = launch(null);
        AlertDialog dialog = privacyDialog(game, "qq_6");
        TextView message = dialog.findViewById(android.R.id.message);
        // The links are read as ClickableSpans from the dialog's message text; clicking the one
        // span should start the web page with the link's url under URL_KEY.
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(message);
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://privacy.example/p", web.getStringExtra("URL_KEY"));
        // Following the link neither completes nor fails the login, so no login callback has
        // arrived yet.
        assertTrue(logins.isEmpty());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting completes the login and is recorded once on the server through
        // set_privacy_status.
        await(() -> logins.size() == 1 && server.requests("set_privacy_status").size() == 1);
        assertEquals(0, logins.get(0).errorCode);
        // With the dialog record reset, a second login of the same openId must show no dialog, so
        // acceptance is remembered for that user.
        ShadowDialog.reset();
        loginQQ(game, "qq_6");
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void privacyDeclinedFailsWith800003AndLogsOut() throws Exception {
        server.setPrivacyPolicy(new JSONObject().put("privacy_policy_title", "隐私政策").put("privacy_descriptions", "条款"));
        privacyDialog(launch(null), "qq_61").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> logins.size() == 1 && notes.size() == 1);
        // Declining fails the login with 800003. It also yields a note with action 117, the same
        // action the logout test sees, and leaves no stored result.
        assertEquals(800003, logins.get(0).errorCode);
        assertEquals(117, notes.get(0).action);
        assertNull(LoginManager.getLoginResult());
    }

    @Test
    public void toastInstructionsAndForcedFailure() throws Exception {
        // Two non-modal instructions of types 1 and 2. The test expects both messages to be
        // toasted and the second to turn the login into error 800002.
        server.setInstructions(new JSONArray().put(instruction(1, 0, "请注意休息", "r1")).put(instruction(2, 0, "禁止登录", "r2")));
        UserInfo user = loginQQ(launch(null), "qq_7");
        assertEquals(800002, user.errorCode);
        // Each executed instruction is reported to the server, hence two reportExecute requests;
        // only one note arrives.
        await(() -> notices.size() == 2 && notes.size() == 1 && server.requests("reportExecute").size() == 2);
        assertEquals("请注意休息", notices.get(0).message);
        assertEquals(1, notices.get(0).count);
        assertTrue(ShadowToast.showedToast("请注意休息") && ShadowToast.showedToast("禁止登录"));
        assertEquals(117, notes.get(0).action);
        assertNull(LoginManager.getLoginResult());
    }

    @Test
    public void openUrlInstructionGoesOnWhenThePageClosesAndModalOneAsksAgain() throws Exception {
        // A type 3 instruction carrying a url. The SDK is expected to open the web page with it
        // and to continue the login only once that page closes.
        JSONObject openUrl = instruction(3, 0, "", "r3").put("url", "https://realname.example/");
        server.setInstructions(new JSONArray().put(openUrl));
        GameActivity game = launch(null);
        LoginManager.login("QQ", "", "", "");
        answerQQ(game, Activity.RESULT_OK, "qq_71");
        await(() -> notices.size() == 1);
        closeWebPage();
        await(() -> logins.size() == 1);
        assertEquals(0, logins.get(0).errorCode);

        // put mutates openUrl itself, so the second round sends the same instruction with modal
        // set to 1.
        server.setInstructions(new JSONArray().put(openUrl.put("modal", 1)));
        LoginManager.login("QQ", "", "", "");
        answerQQ(game, Activity.RESULT_OK, "qq_71");
        await(() -> notices.size() == 2);
        closeWebPage();
        await(() -> logins.size() == 2 && notes.size() == 1);
        // With modal 1, closing the page fails the login with 800002 instead of letting it go on.
        // Across both logins the server sees only one judgeLogin request.
        assertEquals(800002, logins.get(1).errorCode);
        assertEquals(1, server.requests("judgeLogin").size());
    }

    @Test
    public void openUrlInstructionWithoutALinkGoesOnToTheNext() throws Exception {
        // A type 3 instruction without a url must not block the login, so the following
        // instruction's notice still arrives as the second notice.
        server.setInstructions(new JSONArray().put(instruction(3, 0, "", "r3")).put(instruction(1, 0, "请注意休息", "r1")));
        assertEquals(0, loginQQ(launch(null), "qq_72").errorCode);
        await(() -> notices.size() == 2);
        assertEquals("请注意休息", notices.get(1).message);
    }

    @Test
    public void playTimePrivilegesAndLoginChecks() throws Exception {
        server.setPrivileges(new JSONArray().put("vip").put("skin"));
        // The first span is 60; later the test expects 60 seconds of play to be recorded and
        // reported.
        server.setSpans(60, 30, 1800, 7200);
        UserInfo user = loginQQ(launch(null), "qq_8");
        await(() -> privileges.size() == 1 && server.requests("judgeTiming").size() == 1);
        assertEquals("[vip, skin]", Arrays.toString(privileges.get(0)));
        // The first judgeTiming request carries fact_type 11; the logout test expects 13 for the
        // closing one.
        assertEquals(11, server.requests("judgeTiming").get(0).optInt("fact_type"));
        // The sleep lets work already handed to other threads finish before 301 simulated seconds
        // run the timers queued on the main looper.
        Thread.sleep(200);
        idleFor(Duration.ofSeconds(301));
        await(() -> server.playSeconds("qq_8") >= 60 && server.requests("check_user_login").size() > 0);
        // The second judgeTiming request reports a duration of 60, the same as the first span.
        assertEquals(60, server.requests("judgeTiming").get(1).optInt("duration"));
        assertTrue(notes.isEmpty());
        // Once the server revokes the openId, a check within the next 30 simulated seconds ends in
        // a note with action 119 and error 2002.
        server.revoke(user.openId);
        idleFor(Duration.ofSeconds(30));
        await(() -> notes.size() > 0);
        assertEquals(119, notes.get(0).action);
        assertEquals(2002, notes.get(0).errorCode);
    }

    @Test
    public void accessTokenRefreshedOnItsTimer() throws Exception {
        // The third span is 60, and the test idles exactly 60 seconds. It then expects a note with
        // action 119 and error 1014, and a stored token different from the one before.
        server.setSpans(300, 30, 60, 7200);
        String before = loginQQ(launch(null), "qq_9").token;
        idleFor(Duration.ofSeconds(60));
        await(() -> notes.size() == 1);
        assertEquals(119, notes.get(0).action);
        assertEquals(1014, notes.get(0).errorCode);
        assertTrue(!before.equals(LoginManager.getLoginResult().token));
    }

    @Test
    public void ticketTimeoutEndsTheLogin() throws Exception {
        // The fourth span is 90. With the openId revoked, idling 90 seconds should yield error
        // 1012 carrying the timeout string and clear the stored result.
        server.setSpans(300, 30, 7200, 90);
        server.revoke(loginQQ(launch(null), "qq_91").openId);
        idleFor(Duration.ofSeconds(90));
        // Other notes may arrive first, so the note with 1012 is searched for rather than taken by
        // index.
        await(() -> notes.stream().anyMatch(note -> note.errorCode == 1012));
        BaseInfo timeout = notes.stream().filter(note -> note.errorCode == 1012).findFirst().get();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.privaza_timeout_msg), timeout.errorMessage);
        assertNull(LoginManager.getLoginResult());
    }

    @Test
    public void webPageTitleExitJsBridgeAndCloseTellsTheCaller() throws Exception {
        final List<BaseInfo> closed = new ArrayList<>();
        // The callback passed to launch receives a BaseInfo when the page closes; its other
        // methods are not used here.
        WGAWebActivity.launch("https://page.example/", new ResultCallback() {
            public void onLoginResult(UserInfo userInfo) { }
            public void onBaseRet(BaseInfo info) { closed.add(info); }
            public void onNotice(NoticeInfo notice) { }
            public void onPermissions(String[] list) { }
        });
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<WGAWebActivity> controller = Robolectric.buildActivity(WGAWebActivity.class, intent).setup();
        // Added to opened so that the base class closes it after the test.
        opened.add(controller);
        WGAWebActivity page = controller.get();
        WebView web = page.findViewById(R.id.privaza_web_view);
        assertEquals("https://page.example/", shadowOf(web).getLastLoadedUrl());
        // onPageFinished is called by hand, because Robolectric's WebView loads nothing; the title
        // view should then show the WebView's title.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://page.example/");
        assertEquals(web.getTitle(), ((TextView) page.findViewById(R.id.privaza_web_title)).getText().toString());

        final List<ParcelableTriple> events = new ArrayList<>();
        // Bridge calls are expected to reappear as local broadcasts under EventDispatcher.ACTION,
        // carrying a ParcelableTriple of method, arguments and callback id.
        LocalBroadcastManager.getInstance(page).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent event) { events.add(event.getParcelableExtra("event")); }
        }, new IntentFilter(EventDispatcher.ACTION));
        ((JsBridge) shadowOf(web).getJavascriptInterface("WGWebJSCore")).invoke("weSDKJSCallBack", "{}", "cb1");
        await(() -> events.size() == 1);
        assertEquals(new ParcelableTriple("weSDKJSCallBack", "{}", "cb1"), events.get(0));
        // After the WebView loads a different url, a second bridge call must produce no event. The
        // looper is idled so that any broadcast would already have been delivered.
        web.loadUrl("https://other.example/");
        ((JsBridge) shadowOf(web).getJavascriptInterface("WGWebJSCore")).invoke("weSDKJSCallBack", "{}", "cb2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());

        // The exit button finishes the page. The callback is read only after the lifecycle reaches
        // destroy, and it is expected with action 411 and error 0.
        page.findViewById(R.id.privaza_web_exit).performClick();
        assertTrue(page.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(411, closed.get(0).action);
        assertEquals(0, closed.get(0).errorCode);
    }

    /**
     * Starts a QQ login, answers it, then waits for the dialog the SDK shows before finishing the
     * login, and returns that dialog as an AlertDialog.
     */
    private AlertDialog privacyDialog(Activity game, String openId) throws Exception {
        LoginManager.login("QQ", "", "", "");
        answerQQ(game, Activity.RESULT_OK, openId);
        await(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Expects the web page started with the instruction's url. It builds and destroys that page at
     * once, as the player closing it, then pauses and resumes the shared game activity so the
     * login can go on.
     */
    private void closeWebPage() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://realname.example/", intent.getStringExtra("URL_KEY"));
        opened.add(Robolectric.buildActivity(WGAWebActivity.class, intent).setup().pause().stop().destroy());
        game.pause().resume();
    }

    /**
     * Builds one instruction in the JSON shape the server hands out: type, modal flag, message and
     * rule name.
     */
    private static JSONObject instruction(int type, int modal, String msg, String ruleName) throws Exception {
        return new JSONObject().put("type", type).put("modal", modal).put("msg", msg).put("ruleName", ruleName);
    }
}
