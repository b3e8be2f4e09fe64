/*
 * Tests the app's version update against a local GameServer that serves files from a temporary
 * folder. A version XML names the newest version code, the download address, the file name, its
 * MD5 and the message for the update notice. After the notice is accepted, the file is downloaded
 * into the app's files directory next to an apk.md5 file, checked against that MD5 and handed to
 * the installer. Failures reach the test through an UpdateCallback that records which step failed
 * and at what address. Calls start either through GameAssistantHelper.checkVersionUpdate with a
 * base URL and file name or through UpdateManager with the full URL.
 */
package com.galrovio.updater;

import static testing.Await.await;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.galrovio.GameAssistant.AskTaoAssistant;
import com.galrovio.lib.GameAssistantHelper;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/** Version update as the game asks for it, against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    /**
     * Document root of the update server.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AskTaoAssistant activity;
    private GameServer server;
    /**
     * 300000 bytes make a download large enough to split in two halves.
     */
    private final byte[] apk = new byte[300000];
    /**
     * Holds the last failure, prefixed "version " or "download " by the callback.
     */
    private final AtomicReference<String> failed = new AtomicReference<>();
    private final UpdateCallback callback = new UpdateCallback() {
        public void onFailedGetVersion(String url) { failed.set("version " + url); }
        public void onFailedDownload(String url) { failed.set("download " + url); }
    };

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(AskTaoAssistant.class).setup().get();
        server = new GameServer(folder.getRoot());
        // A fixed seed gives the same bytes every run.
        new Random(1).nextBytes(apk);
    }

    @After
    public void stop() {
        server.stop();
    }

    private void serve(String name, byte[] data) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(), data);
    }

    private void versionFile(int code, String md5) throws Exception {
        // Version 2 is newer than the installed one, since version 1 counts as up to date; a bare
        // file name as downloadURL is taken relative to the server URL.
        serve("version.xml", ("<update><versionCode>" + code + "</versionCode><downloadURL>GameAssistant.apk"
                + "</downloadURL><apkName>GameAssistant.apk</apkName><apkMd5>" + md5
                + "</apkMd5><displayMessage>新版本</displayMessage></update>").getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] data) throws Exception {
        // Signum 1 keeps the digest positive, and %032x pads it to 32 hex digits so leading zero
        // bytes are not lost.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    private void acceptUpdate() throws InterruptedException {
        // Waits for the update notice, checks it shows the displayMessage text and accepts it.
        AlertDialog notice = await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("新版本", shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private File local(String name) {
        return new File(activity.getFilesDir(), name);
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndInstalled() throws Exception {
        versionFile(2, md5(apk));
        serve("GameAssistant.apk", apk);
        // The base URL and the file name are joined into the version file's address.
        GameAssistantHelper.checkVersionUpdate(server.url(), "version.xml", true);
        acceptUpdate();

        Intent install = await(() -> shadowOf(activity.getApplication()).getNextStartedActivity());
        // The install intent carries the APK MIME type and points at the downloaded file.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(local("GameAssistant.apk").getPath(), install.getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(local("GameAssistant.apk").toPath()));
        // apk.md5 is written beside the download, so the wait lets it appear even after the
        // install intent.
        await(() -> local("apk.md5").exists() ? true : null);
    }

    @Test
    public void partialDownloadResumesFromWhatIsThere() throws Exception {
        // 150000 bytes are kept locally and 150000 remain to fetch.
        int half = apk.length / 2;
        Files.write(local("GameAssistant.apk").toPath(), Arrays.copyOf(apk, half));
        // apk.md5 matches the MD5 in the version file, so the partial file counts as the same
        // download and is resumed.
        Files.write(local("apk.md5").toPath(), md5(apk).getBytes());
        // Only the second half of the served file is right: a whole download would not match.
        byte[] served = apk.clone();
        // Bytes 0 to 149999 of the served file are zeroed; the result matches only if fetching
        // starts at offset 150000.
        Arrays.fill(served, 0, half, (byte) 0);
        serve("GameAssistant.apk", served);
        versionFile(2, md5(apk));
        new UpdateManager(activity, server.url() + "version.xml", callback).checkUpdate(true);
        acceptUpdate();

        await(() -> shadowOf(activity.getApplication()).getNextStartedActivity());
        // The local half plus the served second half rebuild the original bytes.
        assertArrayEquals(apk, Files.readAllBytes(local("GameAssistant.apk").toPath()));
    }

    @Test
    public void md5MismatchDeletesTheFileAndCallsBack() throws Exception {
        // The MD5 of a single zero byte does not match the served file.
        versionFile(2, md5(new byte[1]));
        serve("GameAssistant.apk", apk);
        new UpdateManager(activity, server.url() + "version.xml", callback).checkUpdate(true);
        acceptUpdate();

        // The failure is reported with the file name from the version file.
        assertEquals("download GameAssistant.apk", await(failed::get));
        assertFalse(local("GameAssistant.apk").exists());
        // Both the bad download and its MD5 file are removed.
        assertFalse(local("apk.md5").exists());
    }

    @Test
    public void downloadFailureCallsBackAndClosesTheDialog() throws Exception {
        // No APK is served, so the download fails.
        versionFile(2, md5(apk));
        new UpdateManager(activity, server.url() + "version.xml", callback).checkUpdate(true);
        acceptUpdate();

        // Here the failure carries the full address made from the server URL and the file name.
        assertEquals("download " + server.url() + "GameAssistant.apk", await(failed::get));
        // The download progress dialog is closed on failure.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void fullHttpsDownloadAddressIsUsedAsGiven() throws Exception {
        // An absolute downloadURL is not joined to the server URL.
        serve("version.xml", ("<update><versionCode>2</versionCode><downloadURL>https://127.0.0.1/GameAssistant.apk"
                + "</downloadURL><apkName>GameAssistant.apk</apkName><apkMd5>" + md5(apk)
                + "</apkMd5><displayMessage>新版本</displayMessage></update>").getBytes(StandardCharsets.UTF_8));
        new UpdateManager(activity, server.url() + "version.xml", callback).checkUpdate(true);
        acceptUpdate();
        // No https server runs here: the download fails, at the address as given.
        assertEquals("download https://127.0.0.1/GameAssistant.apk", await(failed::get));
    }

    @Test
    public void missingVersionFileCallsBack() throws Exception {
        // No version.xml is served, so the version check fails with the full version file address.
        new UpdateManager(activity, server.url() + "version.xml", callback).checkUpdate(true);
        assertEquals("version " + server.url() + "version.xml", await(failed::get));
    }

    @Test
    public void sameVersionShowsUpToDateTipOnlyWhenAsked() throws Exception {
        // Version 1 equals the installed one, so no update is offered.
        versionFile(1, md5(apk));
        GameAssistantHelper.checkVersionUpdate(server.url(), "version.xml", true);
        // Passing true asks for the up-to-date tip.
        AlertDialog tip = await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("已是最新版本", shadowOf(tip).getMessage().toString());

        GameAssistantHelper.checkVersionUpdate(server.url(), "version.xml", false);
        // Passing false shows nothing; the sleep and idle give the check time to finish before the
        // latest dialog is compared.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is still the earlier tip, so no new one was shown.
        assertSame(tip, ShadowAlertDialog.getLatestAlertDialog());
    }
}
