/*
 * Base for the SDK tests. Each test gets a fresh SignInServer whose url reaches the SDK through
 * the privaza.baseUrl system property, an initialised SDK, and an observer that appends each
 * callback to one of four lists. Helpers build activities through Robolectric and record their
 * controllers in opened, so stopGame can close them before it stops the server and clears the
 * property. The rest plays the outside apps: answerQQ returns a JSON answer as an activity result,
 * and answerPrivaZa opens WGAEntryActivity with a deep-link uri. loginQQ and loginPrivaZa both
 * wait until a new login result has been appended.
 */
package sdk.privaza;

import static testing.Await.await;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import backend.privaza.SignInServer;

import com.tencent.privaza.opensdk.activity.WGAEntryActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Plays the game (init, observer, its activity), the QQ and PrivaZa apps, and the backend. */
@RunWith(RobolectricTestRunner.class)
public abstract class PrivaZaTestBase {

    /** The game's activity: hands Android's results and intents to the SDK. */
    public static class GameActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Without forwarding, an answer returned as an activity result, such as the QQ one,
            // would never reach the SDK.
            SdkPlatform.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            // Answers delivered as new intents, such as WeChat's, and later launchfrom extras
            // reach the SDK only through this call.
            SdkPlatform.onNewIntent(intent);
        }
    }

    protected SignInServer server;
    /**
     * Filled in callback order by the observer; tests index these lists to check the nth callback
     * of each kind.
     */
    protected final List<UserInfo> logins = new ArrayList<>();
    protected final List<BaseInfo> notes = new ArrayList<>();
    protected final List<NoticeInfo> notices = new ArrayList<>();
    protected final List<String[]> privileges = new ArrayList<>();
    protected ActivityController<GameActivity> game;
    /**
     * Every controller built through the helpers, plus some added by tests; all are closed in
     * stopGame in the order they were added.
     */
    protected final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startGame() throws Exception {
        server = new SignInServer();
        System.setProperty("privaza.baseUrl", server.url());
        SdkPlatform.init(RuntimeEnvironment.getApplication());
        LoginManager.setLoginObserver(new ResultCallback() {
            public void onLoginResult(UserInfo userInfo) { logins.add(userInfo); }
            public void onBaseRet(BaseInfo info) { notes.add(info); }
            public void onNotice(NoticeInfo notice) { notices.add(notice); }
            public void onPermissions(String[] list) { privileges.add(list); }
        });
    }

    @After
    public void stopGame() {
        for (ActivityController<?> controller : opened) {
            controller.close();
        }
        server.stop();
        // Cleared so the url of a stopped server does not remain set for the next test.
        System.clearProperty("privaza.baseUrl");
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    protected GameActivity launch(Intent intent) {
        // Kept in the game field so tests can later pause, resume or send new intents to it.
        game = Robolectric.buildActivity(GameActivity.class, intent).setup();
        opened.add(game);
        return game.get();
    }

    /** Opens the activity the SDK started last, as Android would. */
    protected <T extends Activity> T openStarted(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails with the intent printed when nothing was started, or when a different activity was
        // started.
        assertTrue(String.valueOf(intent), intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return open(type, intent);
    }

    /**
     * Runs only main-looper tasks that fall due within the simulated duration; work on other
     * threads still needs await or a sleep.
     */
    protected void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Counts the recorded sdk_report requests whose report_type equals type, and returns 0 when
     * none match.
     */
    protected int reports(String type) {
        int count = 0;
        for (JSONObject request : server.requests("sdk_report")) {
            count += type.equals(request.optString("report_type")) ? 1 : 0;
        }
        return count;
    }

    /** Plays the QQ app: answers the login that the activity started, with the user's openid. */
    protected void answerQQ(Activity from, int resultCode, String openId) throws Exception {
        // Requires a request the SDK started for result from this activity. The same request
        // intent is then used to deliver the answer.
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        JSONObject answer = new JSONObject().put("ret", 0).put("openid", openId).put("access_token", "qq_token")
                .put("expires_in", "7776000").put("nickname", "Alice").put("gender", "女").put("figureurl_qq_2", "http://q/a.png");
        shadowOf(from).receiveResult(request.intent, resultCode, new Intent().putExtra("key_response", answer.toString()));
    }

    /** A QQ login from the game, answered by the QQ app and the backend. */
    protected UserInfo loginQQ(Activity game, String openId) throws Exception {
        // The size is taken first, so the wait is for a new callback even when the test has
        // already logged in before.
        int before = logins.size();
        LoginManager.login("QQ", "", "", "");
        answerQQ(game, Activity.RESULT_OK, openId);
        await(() -> logins.size() > before);
        return logins.get(logins.size() - 1);
    }

    /** Plays the PrivaZa app: answers the login page's request through WGAEntryActivity. */
    protected void answerPrivaZa(Intent page, String state, String code, int errCode) {
        // errstr follows errCode, ok for 0 and denied otherwise; the state is url-encoded before
        // it goes into the query.
        Uri uri = Uri.parse("pridalin://answer?_pridalin_command_type=1001&_pridalin_baseresp_errcode=" + errCode
                + "&_pridalin_baseresp_errstr=" + (errCode == 0 ? "ok" : "denied")
                + "&_pridalin_authresp_state=" + Uri.encode(state) + "&_pridalin_authresp_code=" + code);
        open(WGAEntryActivity.class, new Intent(Intent.ACTION_VIEW, uri));
    }

    /** A PrivaZa login: the login page opens, the PrivaZa app answers with a code of the backend. */
    protected UserInfo loginPrivaZa() throws Exception {
        int before = logins.size();
        LoginManager.login("PrivaZa", "", "", "");
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The server issues a code bound to the page's code challenge for user bob, and the page's
        // own state is echoed back with it.
        String code = server.issueCode(page.getStringExtra("CODECHALLENGE_KEY"), "bob");
        answerPrivaZa(page, page.getStringExtra("STATE_KEY"), code, 0);
        await(() -> logins.size() > before);
        return logins.get(logins.size() - 1);
    }
}
