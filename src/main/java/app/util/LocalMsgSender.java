/*
 * Sends an action-only broadcast within the app process through LocalBroadcastManager. A request
 * with an empty tag or no context is logged and dropped.
 */
package app.util;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class LocalMsgSender {
    public static void sendLocalBroadcast(Context context, String tag) {
        if (tag == null || tag.length() == 0) {
            Logger.error("ConstantLocalMsg", "send empty msg");
        } else if (context == null) {
            Logger.error("ConstantLocalMsg", "send context null");
        } else {
            LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
            // The tag becomes the intent action, so receivers must register for exactly that
            // action string.
            Intent intent = new Intent(tag);
            broadcasts.sendBroadcast(intent);
        }
    }
}
