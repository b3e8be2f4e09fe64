/*
 * Abstract base that declares the host callback contract without implementing any of it.
 */
package app.base;

import app.bridge.HostCallback;

public abstract class BridgeBase implements HostCallback {
}
