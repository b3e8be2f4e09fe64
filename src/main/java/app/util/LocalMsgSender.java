package app.util;

import android.content.Context;
import android.content.Intent;

import app.broadcast.LocalBroadcasts;

public abstract class LocalMsgSender {
    public static void sendLocalBroadcast(Context context, String tag) {
        if (tag == null || tag.length() == 0) {
            Logger2.error("ConstantLocalMsg", "send empty msg");
        } else if (context == null) {
            Logger2.error("ConstantLocalMsg", "send context null");
        } else {
            LocalBroadcasts broadcasts = LocalBroadcasts.getInstance(context);
            Intent intent = new Intent(tag);
            broadcasts.sendBroadcast(intent);
        }
    }
}
