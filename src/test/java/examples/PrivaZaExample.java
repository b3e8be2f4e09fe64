/*
 * Walks a game through the SDK under Robolectric as a runnable example. It points the SDK at a
 * local SignInServer through the privaza.baseUrl system property, initialises it with the test
 * Application and registers an observer that prints every callback. Three scenarios then run in
 * order: the login page is opened from the intent the SDK started and closed with its close
 * button; a QQ login is answered by handing a JSON response back as the game activity's result;
 * and a logout is run. After each scenario settle() pumps the main looper, so answers produced on
 * other threads reach the observer before the next step.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import backend.privaza.SignInServer;

import com.galrovio.GameAssistant.R;
import com.tencent.privaza.opensdk.activity.WGALoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import sdk.privaza.BaseInfo;
import sdk.privaza.LoginManager;
import sdk.privaza.NoticeInfo;
import sdk.privaza.ResultCallback;
import sdk.privaza.SdkPlatform;
import sdk.privaza.UserInfo;

/**
 * The game's part: init with the Application, the observer, the login page (closed), a QQ login
 * (the QQ app played here, the sign-in backend stand-in answering), its result read back, logout.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivaZaExample {

    /** The game's activity hands Android's activity results to the SDK. */
    public static class Game extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Without this forwarding, the QQ answer delivered through receiveResult further down
            // would never reach the SDK, and the second scenario would not finish.
            SdkPlatform.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Test
    public void run() throws Exception {
        SignInServer backend = new SignInServer();
        // Set before init and before any login, so requests from all three scenarios go to the
        // local server's url.
        System.setProperty("privaza.baseUrl", backend.url());
        SdkPlatform.init(RuntimeEnvironment.getApplication());
        LoginManager.setLoginObserver(new ResultCallback() {
            public void onLoginResult(UserInfo user) {
                System.out.println("login result: errorCode " + user.errorCode + " " + user.errorMessage + " channel " + user.channel + " openId " + user.openId + " name " + user.userName);
            }
            public void onBaseRet(BaseInfo info) {
                System.out.println("notice: action " + info.action + " errorCode " + info.errorCode + " " + info.errorMessage);
            }
            public void onNotice(NoticeInfo notice) {
                System.out.println("instruction: type " + notice.type + " " + notice.message);
            }
            public void onPermissions(String[] privileges) {
                System.out.println("privileges: " + Arrays.toString(privileges));
            }
        });
        // setup() brings the game activity to resumed. It must exist before the QQ login, because
        // that request is started for result from this activity.
        ActivityController<Game> game = Robolectric.buildActivity(Game.class).setup();

        System.out.println("-- login page, closed by the player");
        // The PrivaZa channel opens its login page from the application context. The intent is
        // therefore read from the application's shadow, and the page is built from it by hand. The
        // game is paused while the page is in front, as Android would do.
        LoginManager.login("PrivaZa", "", "", "");
        Intent pageIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        game.pause();
        ActivityController<WGALoginActivity> page = Robolectric.buildActivity(WGALoginActivity.class, pageIntent).setup();
        page.get().findViewById(R.id.privaza_login_close_btn).performClick();
        page.close();
        game.resume();
        settle();

        System.out.println("-- QQ login, the QQ app answers");
        LoginManager.login("QQ", "", "", "");
        // The QQ channel starts its request for result from the game activity, so it is read from
        // the activity's shadow rather than the application's.
        Intent toQQ = shadowOf(game.get()).getNextStartedActivityForResult().intent;
        JSONObject answer = new JSONObject().put("ret", 0).put("openid", "qq_openid_1").put("access_token", "qq_token")
                .put("expires_in", "7776000").put("nickname", "Alice").put("gender", "女");
        // The answer travels as a JSON string under key_response; RESULT_OK together with ret 0 is
        // the success case.
        shadowOf(game.get()).receiveResult(toQQ, Activity.RESULT_OK, new Intent().putExtra("key_response", answer.toString()));
        settle();
        System.out.println("read back: " + LoginManager.getLoginResult().toJson());

        System.out.println("-- logout");
        LoginManager.logout("", "", false);
        settle();
        // Printed without toJson: the logout tests expect getLoginResult to be cleared after
        // logout, and string concatenation prints null safely.
        System.out.println("read back: " + LoginManager.getLoginResult());
        game.close();
        backend.stop();
    }

    // Lets the backend's answers (other threads) reach the main thread.
    private static void settle() throws InterruptedException {
        // 100 rounds of idling plus a 10 ms sleep give other threads roughly one second to post
        // their results. A callback posted later than that is missed.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
