/*
 * Checks what starting AskTaoAssistant does: it shows a full-screen Cocos2dx GL view, records the
 * package name in GameAssistantHelper, registers a receiver for the push-message action and starts
 * NotificationService. A second start while the activity manager lists that service as running
 * starts no service.
 */
package com.galrovio.GameAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galrovio.lib.GameAssistantHelper;
import com.galrovio.notification.NotificationService;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AskTaoAssistantTest {

    @Test
    public void startOpensFullScreenRegistersAndStartsPushServiceOnce() {
        AskTaoAssistant activity = Robolectric.buildActivity(AskTaoAssistant.class).setup().get();
        // The first child of the content frame is the game's GL surface view.
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(view instanceof Cocos2dxGLSurfaceView);
        // Both flags hide the status bar and navigation bar for full-screen play.
        assertTrue((view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertTrue((view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertEquals(activity.getPackageName(), GameAssistantHelper.getPackageName());

        ShadowApplication app = shadowOf(activity.getApplication());
        assertTrue(app.getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction("com.galrovio.GameAssistant.PNS_MSG")));
        assertEquals(NotificationService.class.getName(),
                app.getNextStartedService().getComponent().getClassName());
        // Exactly one service is started on the first launch.
        assertNull(app.getNextStartedService());

        // A second start while the service runs starts nothing.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, NotificationService.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        // A second activity is started in the same application, whose started-services queue is
        // then checked.
        Robolectric.buildActivity(AskTaoAssistant.class).setup();
        assertNull(app.getNextStartedService());
    }
}
