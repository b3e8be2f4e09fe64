/*
 * Chooses the base URL for requests. A set system property wins. Otherwise the environment field
 * decides, and for its initial None the debug flag picks between the test and release hosts.
 */
package app.auth;

import app.util.FeatureFlags;

public abstract class UrlConfig {
    private static Environment environment = Environment.None;

    public static String getBaseUrl() {
        // Set, the system property "privaza.baseUrl" points every request at that host instead.
        String override = System.getProperty("privaza.baseUrl");
        if (override != null) {
            return override;
        }
        if (environment == Environment.None) {
            return FeatureFlags.debugEnabled ? "https://t-m.portal.example" : "https://m.portal.example";
        }
        switch (environment) {
            case Test:
                return "https://t-m.portal.example";
            case PreRelease:
                return "https://pre-m.portal.example";
            // Release resolves here.
            default:
                return "https://m.portal.example";
        }
    }

    public enum Environment {
        None,
        Test,
        PreRelease,
        Release
    }
}
