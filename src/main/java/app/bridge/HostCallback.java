/*
 * Contract a host implements to report readiness and expose its list of keys.
 */
package app.bridge;

public interface HostCallback {
    boolean isReady();
    String[] listKeys();
}
