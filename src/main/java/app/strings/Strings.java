/*
 * Android string resource ids for a failed request, an unparsable reply and a failed connection.
 */
package app.strings;

import com.galrovio.GameAssistant.R;

// Texts of the request errors.
public abstract class Strings {
    public static int requestFailed = R.string.privaza_request_failed;
    public static int parseFailed = R.string.privaza_parse_failed;
    public static int connectionFailed = R.string.privaza_connection_failed;
}
