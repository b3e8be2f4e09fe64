/*
 * Global debug switch that SdkUtils folds into its registration-channel cache key.
 */
package app.util;

public abstract class FeatureFlags {
    public static boolean debugEnabled;
}
