package simulator.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;

import cn.mividor.check_simulator.library.CheckServer;
import cn.mividor.check_simulator.library.CheckSimulator;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimulatorCheckerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File result = new File(app.getFilesDir(), ".check_result");

    private int await(SimulatorChecker checker, Boolean useService, Runnable whileRunning)
            throws Exception {
        int[] got = {0};
        CountDownLatch done = new CountDownLatch(1);
        checker.checkAsync(app, useService, code -> { got[0] = code; done.countDown(); });
        whileRunning.run();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return got[0];
    }

    @Test
    public void directRunAsksNativeLibAndReadsItsAnswer() throws Exception {
        int code = await(new SimulatorChecker(), false, () -> { });
        String written = new String(Files.readAllBytes(result.toPath()));
        assertEquals(String.valueOf(CheckSimulator.androidIsSimulator()), written);
        assertEquals("10".equals(written) ? SimulatorChecker.RESULT_MONITOR
                : SimulatorChecker.RESULT_FAILED, code);
    }

    @Test
    public void monitorThenResultFileDecideBeforeAnyRun() throws Exception {
        SimulatorChecker checker = new SimulatorChecker();
        Files.write(result.toPath(), "0".getBytes());
        // An earlier run's "0" is not this run's answer: the service (not run here) gives none.
        assertEquals(SimulatorChecker.RESULT_TIMEOUT, checker.check(app, true));
        Files.write(result.toPath(), "10".getBytes());
        assertEquals(SimulatorChecker.RESULT_CACHED, checker.check(app, true));
        assertEquals(SimulatorChecker.RESULT_CACHED, checker.check(app, false));
        PackageInfo monitor = new PackageInfo();
        monitor.packageName = "com.redfinger.monitor";
        shadowOf(app.getPackageManager()).installPackage(monitor);
        assertEquals(SimulatorChecker.RESULT_MONITOR, checker.check(app, true));
    }

    @Test
    public void serviceRunWithoutAnswerTimesOutAndBlocksSecondCheck() throws Exception {
        SimulatorChecker checker = new SimulatorChecker();
        int code = await(checker, true, () -> {
            for (int i = 0; i < 500 && shadowOf(app).peekNextStartedService() == null; i++) {
                LockSupport.parkNanos(10_000_000L);
            }
            int[] second = {0};
            checker.checkAsync(app, c -> second[0] = c);
            assertEquals(SimulatorChecker.RESULT_RUNNING, second[0]);
        });
        assertEquals(SimulatorChecker.RESULT_TIMEOUT, code);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CheckServer.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void refusedServiceStartFailsAndLeavesLaterChecksFree() throws Exception {
        Context refusing = new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("app is in background");
            }
        };
        SimulatorChecker checker = new SimulatorChecker();
        assertEquals(SimulatorChecker.RESULT_FAILED, checker.check(refusing, true));
        assertNotEquals(SimulatorChecker.RESULT_RUNNING, await(checker, false, () -> { }));
    }

    @Test
    public void runningCheckProcessGivesRunning() {
        RunningAppProcessInfo process = new RunningAppProcessInfo();
        process.processName = ".check_simulator";
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        assertEquals(SimulatorChecker.RESULT_RUNNING, new SimulatorChecker().check(app, true));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
