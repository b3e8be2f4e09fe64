package app.util;

import android.os.Handler;
import android.os.Looper;

/**
 * The handler of the main thread: callbacks and timers of the SDK run there.
 */
public abstract class MainHandler {
    /**
     * Bound to the main looper when the class loads, so a post from any thread runs on the main
     * thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static Handler getHandler() {
        return handler;
    }

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }
}
