package sdk.privaza;

import static testing.Await.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galrovio.GameAssistant.R;
import com.sun.net.httpserver.HttpServer;
import com.tencent.privaza.opensdk.activity.WGALoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import privaza.protocol.RefreshTokenProtocol;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

/** QQ login and the PrivaZa app's answer, both through the backend stand-in. */
public class ThirdPartyLoginTest extends PrivaZaTestBase {

    @Test
    public void qqLoginReachesTheObserverSavedEncryptedAndReadBack() throws Exception {
        UserInfo user = loginQQ(launch(null), "qq_3");
        assertEquals(0, user.errorCode);
        assertEquals(112, user.action);
        assertEquals("QQ", user.channel);
        assertEquals(2, user.channelId);
        assertEquals("qq_3", user.openId);
        assertEquals("Alice", user.userName);
        assertEquals(2, user.gender);
        JSONObject proxy = server.requests("union_login").get(0);
        assertEquals("game_login", proxy.getString("login_type"));
        assertEquals("qq_token", proxy.getString("access_token"));
        assertEquals(user.toString(), LoginManager.getLoginResult().toString());
        assertEquals("qq_3", LoginManager.getLoginResult().toJson().getString("openID"));
        String saved = RuntimeEnvironment.getApplication().getSharedPreferences("wegamesdk_data", Context.MODE_PRIVATE).getString("SAVE_KEY_NATIVE_LOGINRET", "");
        assertTrue(saved.matches("[0-9a-f]+"));
    }

    @Test
    public void privaZaAppAnswerIsExchangedWithTheVerifierAndRefreshedEvery30Minutes() throws Exception {
        launch(null);
        UserInfo user = loginPrivaZa();
        assertEquals(0, user.errorCode);
        assertEquals("PrivaZa", user.channel);
        assertEquals(10000, user.channelId);
        assertEquals("bob", user.userName);
        assertEquals(user.toString(), LoginManager.getLoginResult().toString());
        idleFor(Duration.ofMinutes(30));
        await(() -> notes.size() == 1);
        assertEquals(119, notes.get(0).action);
        assertEquals(1014, notes.get(0).errorCode);
        assertEquals(1, server.requests("refresh_token_proxy").size());
        assertTrue(!new RefreshTokenProtocol("appid", "key", "rt_1").getUrl().toString().contains("rt_1"));
    }

    @Test
    public void qqLoginCarriesTheRegistrationChannelTheBackendGives() throws Exception {
        server.setLastMonthChannel("10086");
        assertEquals("10086", loginQQ(launch(null), "qq_34").regChannelDis);
    }

    @Test
    public void qqLoginFromTheLoginPage() throws Exception {
        launch(null);
        LoginManager.login("PrivaZa", "", "", "");
        WGALoginActivity page = openStarted(WGALoginActivity.class);
        page.findViewById(R.id.privaza_login_qq_btn).performClick();
        answerQQ(page, Activity.RESULT_OK, "qq_31");
        await(() -> logins.size() == 1);
        assertTrue(page.isFinishing());
        assertEquals(0, logins.get(0).errorCode);
        assertEquals("qq_31", LoginManager.getLoginResult().openId);
    }

    @Test
    public void qqCancelAndErrorAnswers() throws Exception {
        GameActivity game = launch(null);
        LoginManager.login("QQ", "", "", "");
        answerQQ(game, Activity.RESULT_CANCELED, "qq_32");
        await(() -> logins.size() == 1);
        assertEquals(2, logins.get(0).errorCode);
        LoginManager.login("QQ", "", "", "");
        Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
        shadowOf(game).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("key_error_code", -9).putExtra("key_error_msg", "denied"));
        await(() -> logins.size() == 2);
        assertEquals(-9, logins.get(1).errorCode);
        assertEquals("denied", logins.get(1).errorMessage);
        assertEquals(null, LoginManager.getLoginResult());
    }

    @Test
    public void channelLookupIsCachedPerDay() throws Exception {
        GameActivity game = launch(null);
        loginQQ(game, "qq_33");
        loginQQ(game, "qq_33");
        assertEquals(2, server.requests("union_login").size());
        assertEquals(1, server.requests("get_channel_info").size());
    }

    @Test
    public void privaZaAnswerWithAnotherStateOrAnErrorIsNotExchanged() throws Exception {
        launch(null);
        LoginManager.login("PrivaZa", "", "", "");
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        answerPrivaZa(page, "another state", "code_x", 0);
        await(() -> logins.size() == 1);
        assertEquals(-1, logins.get(0).errorCode);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.privaza_state_mismatch), logins.get(0).errorMessage);
        answerPrivaZa(page, page.getStringExtra("STATE_KEY"), "code_x", -4);
        await(() -> logins.size() == 2);
        assertEquals(-4, logins.get(1).errorCode);
        assertEquals("denied", logins.get(1).errorMessage);
        assertEquals(0, server.requests("union_login").size());
    }

    @Test
    public void codeExchangeFailures() throws Exception {
        launch(null);
        assertEquals(10003, exchange(null, "code_unknown"));
        assertEquals(2, exchange("{\"access_token\":\"t\"}", null));
        assertEquals(-1, exchange("<html>busy</html>", null));
        assertEquals(4, exchange("", null));
    }

    @Test
    public void refreshErrorEndsThePrivaZaLogin() throws Exception {
        launch(null);
        server.revoke(loginPrivaZa().openId);
        idleFor(Duration.ofMinutes(30));
        await(() -> notes.stream().anyMatch(note -> note.errorCode == 1012));
        assertEquals(null, LoginManager.getLoginResult());
    }

    /**
     * A PrivaZa login whose code exchange the backend answers; or, with body, a server answering
     * that body ("" a server that is gone). Gives the observer's error code.
     */
    private int exchange(String body, String code) throws Exception {
        int before = logins.size();
        LoginManager.login("PrivaZa", "", "", "");
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", ex -> {
            ex.sendResponseHeaders(200, body.length());
            ex.getResponseBody().write(body.getBytes());
            ex.close();
        });
        other.start();
        if (body != null) {
            System.setProperty("privaza.baseUrl", "http://127.0.0.1:" + other.getAddress().getPort());
        }
        if (body == null || body.isEmpty()) {
            other.stop(0);
        }
        answerPrivaZa(page, page.getStringExtra("STATE_KEY"), code, 0);
        await(() -> logins.size() > before);
        if (body != null && !body.isEmpty()) {
            other.stop(0);
        }
        System.setProperty("privaza.baseUrl", server.url());
        return logins.get(before).errorCode;
    }
}
