/*
 * Process-wide holder of three executors: two fixed pools of three threads each, and one that
 * posts work to the main thread. The JVM initialises the holder class on the first getInstance
 * call, which creates the single instance. Only the first pool is handed out, through getExecutor.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThreadPools {
    private final Executor networkExecutor;
    private final Executor ioExecutor;
    private final Executor mainExecutor;

    private static abstract class InstanceHolder {
        public static ThreadPools instance = new ThreadPools();
    }

    private static class MainThreadExecutor implements Executor {
        private Handler handler;

        private MainThreadExecutor() {
            // Bound to the main Looper, so posted work runs on the UI thread whichever thread
            // calls execute.
            handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void execute(Runnable command) {
            // Null commands are dropped instead of being posted.
            if (command != null) {
                handler.post(command);
            }
        }
    }

    private ThreadPools() {
        // Tasks beyond three running at once wait in the pool's queue.
        this(Executors.newFixedThreadPool(3), Executors.newFixedThreadPool(3), new MainThreadExecutor());
    }

    private ThreadPools(Executor networkExecutor, Executor ioExecutor, Executor mainExecutor) {
        this.networkExecutor = networkExecutor;
        this.ioExecutor = ioExecutor;
        this.mainExecutor = mainExecutor;
    }

    public static ThreadPools getInstance() {
        return InstanceHolder.instance;
    }

    public Executor getExecutor() {
        return networkExecutor;
    }

}
