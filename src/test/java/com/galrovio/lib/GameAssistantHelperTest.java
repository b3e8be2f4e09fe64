/*
 * Exercises the static GameAssistantHelper calls the game's native side makes, with an
 * AskTaoAssistant activity started before each test so the helper has a context. Covers the
 * clipboard, device and app facts, the QR scan round trip, the launcher badge broadcast, the edit
 * box switch and exit. Results sent back to the game are read from lines logged under the "game"
 * tag through gameLog, which NotificationServiceTest also uses.
 */
package com.galrovio.lib;

import static testing.Await.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galrovio.GameAssistant.AskTaoAssistant;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Method;
import java.util.List;

/** The calls the game's native side makes through GameAssistantHelper, with the activity running. */
@RunWith(RobolectricTestRunner.class)
public class GameAssistantHelperTest {

    private AskTaoAssistant activity;

    @Before
    public void start() {
        // Helper calls work through the running activity, so every test starts one first.
        activity = Robolectric.buildActivity(AskTaoAssistant.class).setup().get();
    }

    @After
    public void restore() {
        // The edit box switch is static helper state, so it is set back to true after every test.
        GameAssistantHelper.setCanShowEditBoxDialog(true);
    }

    /** Waits for what the game's native stand-in logged. */
    public static String gameLog(String prefix) throws InterruptedException {
        // Polls for the first "game" log line starting with the prefix; a null result keeps the
        // wait going.
        return await(() -> ShadowLog.getLogsForTag("game").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith(prefix)).findFirst().orElse(null));
    }

    @Test
    public void clipboardCopiesAndPastesAndEmptyGivesEmptyString() {
        // With nothing on the clipboard the paste gives "" rather than null.
        assertEquals("", GameAssistantHelper.pasteFromClipboard());
        GameAssistantHelper.copy2Clipboard("道长 hello");
        assertEquals("道长 hello", GameAssistantHelper.pasteFromClipboard());
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newRawUri("link", Uri.parse("content://notes/1")));
        // A clip holding only a URI and no text also pastes as "".
        assertEquals("", GameAssistantHelper.pasteFromClipboard());
    }

    @Test
    public void deviceAndAppFacts() {
        // The device id is only readable with the phone-state permission granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");

        assertEquals("861234567890123", GameAssistantHelper.getImei());
        assertEquals("a1b2c3d4", GameAssistantHelper.getAndroidId());
        // The push id joins IMEI, Android id and serial number in that order, here
        // "861234567890123" + "a1b2c3d4" + serial.
        assertEquals("861234567890123a1b2c3d4" + GameAssistantHelper.getSerialNo(), GameAssistantHelper.getPNSId());
        // Every call gives a new UUID.
        assertNotEquals(GameAssistantHelper.getUuid(), GameAssistantHelper.getUuid());
        assertEquals("com.galrovio.GameAssistant", GameAssistantHelper.getPackageName());
        assertEquals("1.0", GameAssistantHelper.getVersionName());
        assertNotNull(GameAssistantHelper.getWifiMac());
        assertEquals(false, GameAssistantHelper.isStartedByPns());
    }

    @Test
    public void scanOpensScannerAndResultReachesGameOnGlThread() throws Exception {
        // scanQRCode is private, so it is called through reflection.
        Method scan = GameAssistantHelper.class.getDeclaredMethod("scanQRCode");
        scan.setAccessible(true);
        scan.invoke(null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());

        // handleDecode stands for a finished scan; its text reaches the game unchanged, spaces and
        // non-ASCII included.
        Robolectric.buildActivity(CaptureActivity.class, started).setup().get().handleDecode("QR-42 码");
        assertEquals("nativeSetScanQRCodeResult QR-42 码", gameLog("nativeSetScanQRCodeResult"));
    }

    @Test
    public void badgeIsSetAndReset() {
        GameAssistantHelper.setBadgeCount(7);
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The newest broadcast is the one just sent.
        Intent badge = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(7, badge.getIntExtra("badge_count", -1));
        assertEquals(AskTaoAssistant.class.getName(), badge.getStringExtra("badge_count_class_name"));

        GameAssistantHelper.resetBadgeCount();
        sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Resetting sends the same broadcast with a count of 0.
        assertEquals(0, sent.get(sent.size() - 1).getIntExtra("badge_count", -1));
    }

    @Test
    public void editBoxIsShownOnlyWhileAllowed() {
        GameAssistantHelper.setCanShowEditBoxDialog(false);
        activity.showEditTextDialog("名字", "", 0, 0, 0, 10);
        // While disallowed, asking for the edit box shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());

        GameAssistantHelper.setCanShowEditBoxDialog(true);
        activity.showEditTextDialog("名字", "", 0, 0, 0, 10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void exitKillsTheProcess() {
        activity.exit();
        // exit kills the app's own process, checked by its pid.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
