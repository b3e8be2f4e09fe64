package examples;

import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import simulator.check.SimulatorChecker;

/** The caller's part of the emulator check: mvn -q test -Dtest=SimulatorCheckExample */
@RunWith(RobolectricTestRunner.class)
public class SimulatorCheckExample {
    @Test
    public void checkThisMachine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The callback may run on another thread, so the latch keeps the test from ending before
        // the result is printed.
        CountDownLatch done = new CountDownLatch(1);
        // false: run the check here (native-lib) instead of in the CheckServer process.
        new SimulatorChecker().checkAsync(context, false, code -> {
            System.out.println("emulator check result: " + code
                    + (code == SimulatorChecker.RESULT_MONITOR ? " (emulator)" : " (no emulator found)"));
            done.countDown();
        });
        // Waits at most 10 seconds; after that the test ends either way, and nothing is printed if
        // no result came.
        done.await(10, TimeUnit.SECONDS);
    }
}
