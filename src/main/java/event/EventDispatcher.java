package event;

import android.app.Activity;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bridge.JsInvoker;
import app.parcel.ParcelableTriple;
import app.util.Logger;

/**
 * Hands the web page's JS events on to the game as local broadcasts: action WGA_WEB_EVENT, the
 * event (name, params, callback id) in the extra "event".
 */
public class EventDispatcher {
    public static final String ACTION = "WGA_WEB_EVENT";

    private final Activity activity;
    private LocalBroadcastManager broadcasts;

    public EventDispatcher(Activity activity) {
        this.activity = activity;
    }

    public void init() {
        // Must run before dispatch, which otherwise throws NullPointerException. The application
        // context keeps the manager from holding the activity.
        broadcasts = LocalBroadcastManager.getInstance(activity.getApplicationContext());
    }

    public void dispatch(ParcelableTriple event, JsInvoker from) {
        // from is only logged; it is not put into the broadcast.
        Logger.debug("EventDispatcher", "dispatch " + event.getKey() + " from " + from);
        Intent intent = new Intent(ACTION);
        intent.putExtra("event", event);
        // Reaches only receivers in this process; delivery is asynchronous, on the main thread.
        broadcasts.sendBroadcast(intent);
    }
}
