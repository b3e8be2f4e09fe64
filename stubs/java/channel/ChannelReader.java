// Stand-in for the APK packer's channel reader (not part of this project): the channel is the
// comment of the APK's zip; none gives null.
package channel;

import android.content.Context;

import java.io.IOException;
import java.util.zip.ZipFile;

public abstract class ChannelReader {
    public static String readChannel(Context context) {
        String apk = context.getApplicationInfo().sourceDir;
        if (apk == null) {
            return null;
        }
        try (ZipFile zip = new ZipFile(apk)) {
            String comment = zip.getComment();
            return comment != null ? comment.trim() : null;
        } catch (IOException e) {
            return null;
        }
    }
}
