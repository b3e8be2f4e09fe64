/*
 * Runs the native emulator check for each non-null intent, writes its result, then ends the whole
 * app process.
 */
package cn.mividor.check_simulator.library;

import android.app.IntentService;
import android.content.Intent;

public class CheckServer extends IntentService {

    public CheckServer() {
        super("CheckSimulator");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        CheckSimulator.saveCheckResult(this);
        stopSelf();
        System.exit(0);
    }
}
