/*
 * Process-wide static slot for a Context, read by helpers that take no Context parameter.
 */
package app.util;

import android.content.Context;

public abstract class AppContext {
    public static Context appContext;
}
