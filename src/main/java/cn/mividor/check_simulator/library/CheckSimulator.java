/*
 * Loads the native library when the class is first used, and asks its native check for an int. The
 * result is written as decimal text in UTF-8 to a file named .check_result in the app's private
 * files directory.
 */
package cn.mividor.check_simulator.library;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;

public abstract class CheckSimulator {

    static {
        System.loadLibrary("native-lib");
    }

    public static void saveCheckResult(Context ctx) {
        // FileOutputStream is opened without append, so each call replaces the previous result.
        File file = new File(ctx.getFilesDir(), ".check_result");
        String text = String.valueOf(androidIsSimulator());

        writeToFile(file, text);
    }

    private static void writeToFile(File file, String text) {
        byte[] data = text.getBytes(Charset.forName("UTF-8"));
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public static native int androidIsSimulator();

}
