/*
 * Covers the push notes. NotificationService reads a bind flag and a poll URL from the game's
 * Cocos2dx preferences and fetches notes for this device's push id. It tells the game to refresh
 * its note count and posts one notification per note that reopens the app. MessagePuller turns the
 * server's reply into a wait, giving 0 when the device is not bound or the reply is empty or
 * malformed. Preferences must be stored before the service or puller runs, and both tests shut
 * down the service, puller and server in finally blocks.
 */
package com.galrovio.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Await.await;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galrovio.GameAssistant.AskTaoAssistant;
import com.galrovio.GameAssistant.R;
import com.galrovio.lib.GameAssistantHelper;
import com.galrovio.lib.GameAssistantHelperTest;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Push notes: the service polls the URL the game stored, and each note becomes a notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    /**
     * Root of the files the game server serves.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the bind info and poll URL under the keys the game uses; commit writes synchronously,
     * so the values are there before the service or puller reads them.
     */
    private static void storeForGame(Context context, String bindInfo, String url) {
        context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit()
                .putString("PN_BindInfo", bindInfo).putString("PN_Url", url).commit();
    }

    @Test
    public void notesBecomeNotificationsThatReopenTheAppAndGameRefreshesItsCount() throws Exception {
        // The activity is started first so the helper can work out the push id from its context.
        AskTaoAssistant activity = Robolectric.buildActivity(AskTaoAssistant.class).setup().get();
        GameServer server = new GameServer(folder.getRoot());
        // Notes are queued under this device's push id, so only a poll with that id gets them.
        server.queueNote(GameAssistantHelper.getPNSIdByContext(activity), "帮派活动开始了");
        server.queueNote(GameAssistantHelper.getPNSIdByContext(activity), "second");
        storeForGame(activity, "bound", server.url() + "push");
        // Creating the service starts the polling.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
        try {
            // gameLog waits until the count refresh reaches the game.
            assertEquals("nativeUpdatePushNoteNumber", GameAssistantHelperTest.gameLog("nativeUpdatePushNoteNumber"));
            // The notes reach the main thread just after the broadcast: wait for them.
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            await(() -> shadowOf(manager).getAllNotifications().size() == 2);
            List<Notification> notes = shadowOf(manager).getAllNotifications();
            FrameLayout shown = new FrameLayout(activity);
            TextView text = notes.get(0).contentView.apply(activity, shown).findViewById(R.id.text);
            // The two notes may be posted in either order, so the first notification may hold
            // either text.
            assertTrue(text.getText().equals("帮派活动开始了") || text.getText().equals("second"));
            Intent reopen = shadowOf(notes.get(0).contentIntent).getSavedIntent();
            assertEquals(AskTaoAssistant.class.getName(), reopen.getComponent().getClassName());
            // The from_pns extra marks the reopened activity as started by a push note.
            assertTrue(reopen.getBooleanExtra("from_pns", false));
        } finally {
            // The service is destroyed before the server stops, so polling is already over when
            // the server goes away.
            service.destroy();
            server.stop();
        }
    }

    @Test
    public void replyGivesTheWaitAndEmptyOrMalformedRepliesGiveZero() throws Exception {
        // A one-element array lets the handler read each reply the test sets later.
        String[] reply = {""};
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            // HttpServer takes -1 as no body, so an empty reply is sent without one.
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        Context context = Robolectric.buildActivity(AskTaoAssistant.class).setup().get();
        MessagePuller puller = new MessagePuller(context);
        try {
            // Bind info is empty, so the puller gives 0 even though the server would answer 30.
            storeForGame(context, "", "http://127.0.0.1:" + http.getAddress().getPort() + "/");
            reply[0] = "30";
            assertEquals(0, puller.pullMessage());

            // A new puller is made for the bound state.
            puller = new MessagePuller(context);
            storeForGame(context, "bound", "http://127.0.0.1:" + http.getAddress().getPort() + "/");
            // A bound device gets the server's plain number, 30, as the wait.
            assertEquals(30, puller.pullMessage());
            reply[0] = "";
            assertEquals(0, puller.pullMessage());
            reply[0] = "soon&&&note";
            // A reply that is not a plain number also gives 0.
            assertEquals(0, puller.pullMessage());
        } finally {
            puller.destroy();
            http.stop(0);
        }
    }
}
