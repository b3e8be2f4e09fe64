/*
 * Drives the game's Gyt login and unlock calls through GameAssistantHelper while an
 * AskTaoAssistant activity runs, and exercises DownloadServer directly. Each test first points the
 * JVM's http proxy properties at a local GytBackendServer with serve, then makes the app look
 * installed or not with installGyt and optionally connects Wi-Fi. Outcomes are read from started
 * activities and services, shown dialogs, notifications, toasts and lines logged under the "game"
 * tag. The server and the proxy properties are shared state that tearDown stops and clears after
 * every test.
 */
package cn.mividor.loginsdk;

import static testing.Await.await;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import backend.gyt.GytBackendServer;
import cn.mividor.loginsdk.service.DownloadServer;
import com.galrovio.GameAssistant.AskTaoAssistant;
import com.galrovio.GameAssistant.R;
import com.galrovio.lib.GameAssistantHelper;
import gameserver.GameServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Gyt login and unlock by QR code as the game starts them, and the download service. */
@RunWith(RobolectricTestRunner.class)
public class GytLoginTest {
    /**
     * The text the game receives when a backend answer is wrongly signed or not JSON at all.
     */
    private static final String SERVER_ERROR = "服务器发生错误，请检查网络，再进行尝试~";
    /**
     * Holds the files served by the plain web server in answerThatIsNotJsonFailsToGame.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AskTaoAssistant activity;
    /**
     * Null until serve runs; tearDown stops whatever server is set.
     */
    private GytBackendServer server;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AskTaoAssistant.class).setup().get();
        // Starting the activity already starts services of its own, so they are cleared here;
        // otherwise downloadService() would pick one of those up and the assertNull checks on
        // started services would fail.
        shadowOf(activity.getApplication()).clearStartedServices();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        // Cleared so later tests in the same JVM do not send requests to a port that is no longer
        // listening.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The Gyt backend stand-in, reached through the JVM's HTTP proxy setting. */
    private void serve(String appKey, String minAppVersion, String minSdkVersion) throws Exception {
        // A second serve in one test replaces the first server, leaving one listener on the proxy
        // port.
        if (server != null) server.stop();
        // The server checks requests against this app id and app key; a different key, as in
        // wronglySignedRequestsFailToGame, makes the signatures fail, and the two minimum versions
        // decide the upgrade and SDK answers.
        server = new GytBackendServer("YOUR_APP_ID", appKey, minAppVersion, minSdkVersion);
        // With these properties the JVM's HttpURLConnection sends plain http requests, whatever
        // their host, to the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    /**
     * Registers the Gyt app package with the given version name; against a minimum of 2.0, "2.1"
     * and "2.0" go straight to the app while "1.9.9" brings the upgrade prompt.
     */
    private void installGyt(String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = "cn.mividor.phonekey";
        info.versionName = versionName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * Makes the active network a connected Wi-Fi one, which lets a download start without the
     * no-Wi-Fi prompt.
     */
    private void wifi() {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Waits for the game's next result through the native stand-in's log. */
    private String gameResult(int count) throws InterruptedException {
        // Polls until at least count lines are logged under "game" and returns the count-th, so
        // gameResult(2) waits for a second result and returns it.
        List<ShadowLog.LogItem> logs = await(() -> {
            List<ShadowLog.LogItem> l = ShadowLog.getLogsForTag("game");
            return l.size() >= count ? l : null;
        });
        return logs.get(count - 1).msg;
    }

    /**
     * Waits until the latest dialog is showing and its gyt_dialog_message view holds exactly the
     * given text.
     */
    private Dialog dialogSaying(int messageId, String message) throws InterruptedException {
        return await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing()
                    && message.equals(((TextView) d.findViewById(R.id.gyt_dialog_message)).getText().toString()) ? d : null;
        });
    }

    private void click(Dialog dialog, int buttonId) {
        dialog.findViewById(buttonId).performClick();
        // Idling the main looper runs the work the click posted before the test waits for the next
        // dialog or service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent downloadService() throws InterruptedException {
        // Relies on setUp having cleared earlier starts, so the next started service is the
        // download.
        Intent service = await(() -> shadowOf(activity.getApplication()).getNextStartedService());
        assertEquals(DownloadServer.class.getName(), service.getComponent().getClassName());
        return service;
    }

    @Test
    public void gyLoginOpensGytAppAndItsBroadcastAnswerReachesGame() throws Exception {
        serve("YOUR_APP_KEY", "2.0", "1.0.0");
        // Version 2.1 meets the 2.0 minimum, so login goes straight to the Gyt app after one
        // verify request.
        installGyt("2.1");
        GameAssistantHelper.gyLogin("qr-login");

        Intent gyt = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals("cn.mividor.phonekey.view.activity.SplashActivity", gyt.getComponent().getClassName());
        // The SDK passes its request to the Gyt app in a bundle extra named "xms".
        Bundle xms = gyt.getBundleExtra("xms");
        assertEquals(activity.getPackageName(), xms.getString("package_name"));
        assertEquals("YOUR_APP_ID", xms.getString("appid"));
        assertEquals("qr-login", xms.getString("qrid"));
        assertEquals("authLogin", xms.getString("login_type"));
        assertEquals(Arrays.asList("/oauth2/GyyxAppVerify"), server.paths);

        // Answers come as a broadcast whose action is the package name followed by "xms";
        // "success" reports true, any other result reports false with the result text.
        activity.sendBroadcast(new Intent(activity.getPackageName() + "xms").putExtra("result", "success"));
        assertEquals("nativeGyLoginResult true success", gameResult(1));
        activity.sendBroadcast(new Intent(activity.getPackageName() + "xms").putExtra("result", "refused"));
        assertEquals("nativeGyLoginResult false refused", gameResult(2));

        // The unlock's one answer reaches the game once, not once per login started.
        GameAssistantHelper.gyUnlock("qr-unlock");
        assertEquals("accountUnlock", await(() -> shadowOf(activity).getNextStartedActivity()).getBundleExtra("xms").getString("login_type"));
        activity.sendBroadcast(new Intent(activity.getPackageName() + "xms").putExtra("result", "expired"));
        assertEquals("nativeGyUnlockResult false expired", gameResult(3));
        // Idling first delivers anything still queued, so the count of 3 also covers late
        // duplicates.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ShadowLog.getLogsForTag("game").size());
    }

    @Test
    public void downloadServiceShowsProgressAndInstallsThroughFileProvider() throws Exception {
        // No installGyt and no wifi() here, so the app is missing and the network is not Wi-Fi.
        serve("YOUR_APP_KEY", "2.0", "1.0.0");
        GameAssistantHelper.gyLogin("qr-login");
        String notInstalled = "您的手机未安装星辰助手，是否进行下载？";
        String noWifi = activity.getString(R.string.gyt_wifi_message);

        // Without Wi-Fi the download waits for the prompt; cancelling it asks the server nothing.
        click(dialogSaying(R.id.gyt_dialog_message, notInstalled), R.id.gyt_dialog_positive);
        click(dialogSaying(R.id.gyt_dialog_message, noWifi), R.id.gyt_dialog_negative);
        // Gives a background request time to reach the server before checking that none did.
        Thread.sleep(200);
        assertTrue(server.paths.isEmpty());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        GameAssistantHelper.gyLogin("qr-login");
        click(dialogSaying(R.id.gyt_dialog_message, notInstalled), R.id.gyt_dialog_positive);
        click(dialogSaying(R.id.gyt_dialog_message, noWifi), R.id.gyt_dialog_positive);
        // Confirming both prompts starts the download service.
        Intent start = downloadService();
        // The download address comes from the server's downloadInfo answer.
        assertEquals("http://api.platform.example/download/gyt-app.apk", start.getStringExtra("downloadurl"));

        // The started service is only recorded, so it is built and run here with the recorded
        // intent as start id 1.
        DownloadServer service = Robolectric.buildService(DownloadServer.class, start).create().startCommand(0, 1).get();
        Intent install = await(() -> shadowOf(activity.getApplication()).getNextStartedActivity());
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://com.galrovio.GameAssistant.gyyxdown.fileprovider/files/gyyx-app.apk",
                install.getData().toString());
        // The installer gets read permission on the content URI of the downloaded file.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(server.apk(), Files.readAllBytes(new File(activity.getFilesDir(), "gyyx-app.apk").toPath()));
        // Only downloadInfo and the file are requested; with no Gyt app installed there is no
        // verify request.
        assertEquals(Arrays.asList("/oauth2/downloadInfo", "/download/gyt-app.apk"), server.paths);

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 2 carries the progress view; applying its RemoteViews inflates it so the
        // text and bar can be read.
        android.view.View progress = shadowOf(nm).getNotification(2).contentView.apply(activity, null);
        assertEquals("正在下载...  100%", ((TextView) progress.findViewById(R.id.content_view_text1)).getText().toString());
        ProgressBar bar = progress.findViewById(R.id.content_view_progress);
        // The bar's progress equals the file's byte count, so progress is counted in bytes.
        assertEquals(server.apk().length, bar.getProgress());
        // The service stops itself once the install is started.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void gyUnlockWithOutdatedGytAppDownloadsTheUpgradeOnWifi() throws Exception {
        serve("YOUR_APP_KEY", "2.0", "1.0.0");
        // 1.9.9 is below the 2.0 minimum, and Wi-Fi is on, so only the upgrade prompt appears.
        installGyt("1.9.9");
        wifi();
        GameAssistantHelper.gyUnlock("qr-unlock");

        click(dialogSaying(R.id.gyt_dialog_message, "您当前的版本不支持授权，请下载更新"), R.id.gyt_dialog_positive);
        Intent start = downloadService();
        assertEquals("http://api.platform.example/download/gyt-app-android.apk", start.getStringExtra("downloadurl"));
        assertEquals(activity.getFilesDir() + File.separator + "gyyx-app.apk", start.getStringExtra("fileurl"));
        // The verify answer leads to an upgrade request that carries the installed version, and
        // the upgrade answer gives the download address.
        assertEquals(Arrays.asList("/oauth2/GyyxAppVerify", "/oauth2/upgrade"), server.paths);
        assertEquals("1.9.9", server.lastParams.get("app_version"));
        // The upgrade path reports nothing to the game.
        assertTrue(ShadowLog.getLogsForTag("game").isEmpty());
    }

    @Test
    public void sdkNonsupportGivesServerMessageToGame() throws Exception {
        // A minimum SDK version of 1.1.0 turns away this SDK, which the expected message gives as
        // 1.0.0.
        serve("YOUR_APP_KEY", "2.0", "1.1.0");
        installGyt("2.0");
        GameAssistantHelper.gyUnlock("qr-unlock");
        assertEquals("nativeGyUnlockResult false SDK版本1.0.0已不支持，请升级游戏", gameResult(1));
        // The server's refusal goes to the game and the Gyt app is never opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wronglySignedRequestsFailToGame() throws Exception {
        // The server's key differs from the one the app signs with, so every signed request is
        // refused.
        serve("ANOTHER_KEY", "2.0", "1.0.0");
        installGyt("2.0");
        GameAssistantHelper.gyLogin("qr-login");
        assertEquals("nativeGyLoginResult false " + SERVER_ERROR, gameResult(1));

        // Not installed: the download address request fails with the server's answer.
        shadowOf(activity.getPackageManager()).deletePackage("cn.mividor.phonekey");
        // Wi-Fi skips the no-Wi-Fi prompt, so confirming the download goes straight to the
        // download address request.
        wifi();
        GameAssistantHelper.gyLogin("qr-login");
        click(dialogSaying(R.id.gyt_dialog_message, "您的手机未安装星辰助手，是否进行下载？"), R.id.gyt_dialog_positive);
        // The refused download address request hands the server's raw JSON answer to the game as
        // its message.
        assertTrue(gameResult(2).startsWith("nativeGyLoginResult false {\"is_success\":false,\"error\":\"InvalidSign\""));
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void answerThatIsNotJsonFailsToGame() throws Exception {
        // A Wi-Fi sign-in page answers each plain http request with 200 and a web page.
        Files.createDirectories(folder.getRoot().toPath().resolve("oauth2"));
        // The page is stored under the verify path, so the verify request gets HTML with status
        // 200.
        Files.write(folder.getRoot().toPath().resolve("oauth2/GyyxAppVerify"), "<html>Wi-Fi</html>".getBytes());
        GameServer page = new GameServer(folder.getRoot());
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The proxy is pointed at this web server by hand, since serve is not used; tearDown still
        // clears the properties.
        System.setProperty("http.proxyPort", String.valueOf(new URL(page.url()).getPort()));
        installGyt("2.0");
        try {
            GameAssistantHelper.gyLogin("qr-login");
            assertEquals("nativeGyLoginResult false " + SERVER_ERROR, gameResult(1));
        } finally {
            // The server field stays null in this test, so tearDown would not stop this server.
            page.stop();
        }
    }

    @Test
    public void failedDownloadLetsTheNextOneStart() throws Exception {
        serve("YOUR_APP_KEY", "2.0", "1.0.0");
        // The address names a file the download does not get, ending in the failure toast.
        Intent start = new Intent(activity, DownloadServer.class).putExtra("downloadurl", "http://api.platform.example/gone.apk")
                .putExtra("fileurl", activity.getFilesDir() + File.separator + "gyyx-app.apk");
        DownloadServer service = Robolectric.buildService(DownloadServer.class, start).create().startCommand(0, 1).get();
        await(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure no progress notification is left.
        assertNull(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));
        // A second start, id 2, on the same service instance.
        service.onStartCommand(start, 0, 2);
        // Two requests on the server show that the second start issued a new download after the
        // first one failed.
        await(() -> server.paths.size() == 2);
    }

    @Test
    public void downloadServiceWithoutUrlFails() {
        Intent start = new Intent(activity, DownloadServer.class)
                .putExtra("fileurl", activity.getFilesDir() + File.separator + "gyyx-app.apk");
        // With no downloadurl extra the failure is immediate, so no waiting is needed before the
        // checks.
        DownloadServer service = Robolectric.buildService(DownloadServer.class, start).create().startCommand(0, 1).get();
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(2));
    }
}
