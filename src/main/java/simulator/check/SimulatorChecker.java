/*
 * Runs the check library's result check, reads the outcome it writes to a file in the app's files
 * directory and maps it to a result code. check returns early if a given package is installed,
 * then reuses a cached result, otherwise starts the check in a service or runs it inline and polls
 * for the result file. checkAsync runs check on a lazily created single-thread executor and passes
 * the code to a FinishListener, while the checking flag, set during check, makes it answer
 * RESULT_RUNNING at once.
 */
package simulator.check;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import cn.mividor.check_simulator.library.CheckServer;
import cn.mividor.check_simulator.library.CheckSimulator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SimulatorChecker{

    /**
     * Result codes returned by check and passed to FinishListener.
     */
    public static int RESULT_MONITOR = 17;
    public static int RESULT_CACHED = 18;
    public static int RESULT_TIMEOUT = 19;
    public static int RESULT_FAILED = 20;
    public static int RESULT_RUNNING = 21;

    /**
     * Created on the first checkAsync; its single thread runs queued checks one after another.
     */
    private Executor executor;

    /**
     * True while check runs, from after the package test until a result is returned.
     */
    private boolean checking = false;

    public SimulatorChecker() {
    }

    /**
     * Polls for the file up to count + 1 times, sleeping interval ms after each miss; with check's
     * values 100 and 20 that is 21 tries, about 2.1 s before false. An interrupt is printed and
     * polling goes on.
     */
    private boolean waitForFile(File file, long interval, int count) {
        for (int i = 0; i <= count; i++) {
            if (file.exists()) {
                return true;
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * getPackageInfo throws when the package is absent, which yields false; any other exception
     * also counts as not installed.
     */
    private Boolean isMonitorInstalled(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo("com.redfinger.monitor", PackageManager.GET_GIDS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the whole file as UTF-8 text; on a read error it returns what was read so far,
     * possibly "".
     */
    private String readFile(File file) {
        java.io.Writer writer = new StringWriter();
        InputStream inputStream = null;
        InputStreamReader reader = null;
        char[] buffer = new char[8192];
        try {
            inputStream = new FileInputStream(file);
            reader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
            int count;
            while ((count = reader.read(buffer)) >= 0) {
                writer.write(buffer, 0, count);
            }
        } catch (Exception t) {
            t.printStackTrace();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (reader != null)
                    reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return writer.toString();
    }

    /**
     * background must not be null; true starts the check service unless a process with the given
     * name already runs, false runs saveCheckResult on the calling thread. After waiting it
     * returns RESULT_MONITOR for content "10", RESULT_FAILED for other content and RESULT_TIMEOUT
     * if no file appears.
     */
    public int check(final Context context, Boolean background) {
        if (isMonitorInstalled(context)) {
            return RESULT_MONITOR;
        }
        checking = true;
        File filesDir = context.getFilesDir();
        File resultFile = new File(filesDir, ".check_result");
        // A "10" result file from an earlier run short-circuits every later check; any other is
        // removed so that it is not taken for this run's answer.
        if (resultFile.exists()) {
            String content = readFile(resultFile);
            if (content.equals("10")) {
                checking = false;
                return RESULT_CACHED;
            }
            resultFile.delete();
        }

        if (background) {
            boolean serviceRunning = false;
            ActivityManager manager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            for (RunningAppProcessInfo process : manager
                    .getRunningAppProcesses()) {
                if (".check_simulator".equals(process.processName)) {
                    serviceRunning = true;
                    break;
                }
            }
            if (serviceRunning) {
                checking = false;
                return RESULT_RUNNING;
            }
            Intent intent = new Intent(context, CheckServer.class);
            try {
                // A RuntimeException from startService ends the check with RESULT_FAILED.
                context.startService(intent);
            } catch (RuntimeException e) {
                checking = false;
                return RESULT_FAILED;
            }
        } else {
            CheckSimulator.saveCheckResult(context);
        }

        // Reads the same path as the cached file above, so only this run's answer is read.
        File checkResultFile = new File(filesDir, ".check_result");
        // Waits up to about 2.1 s for the service or the inline call to write the file.
        boolean resultWritten = waitForFile(checkResultFile, 100, 20);
        checking = false;
        if (resultWritten) {
            String content = readFile(checkResultFile);
            // Exact match only: content "10" gives RESULT_MONITOR; any other text, including ""
            // from a failed read, gives RESULT_FAILED.
            return "10".equals(content) ? RESULT_MONITOR : RESULT_FAILED;
        }
        return RESULT_TIMEOUT;
    }

    /**
     * Uses the service path.
     */
    public void checkAsync(final Context context, FinishListener listener) {
        checkAsync(context,true,listener);
    }

    public void checkAsync(final Context context,final Boolean useService,
                                  final FinishListener listener) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        // A check already in progress is answered with RESULT_RUNNING on the calling thread,
        // without queuing another.
        if (checking) {
            listener.onFinish(RESULT_RUNNING);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // onFinish is called on the executor thread, not the caller's.
                listener.onFinish(check(context,useService));
            }
        });
    }
}
