/*
 * Receiver for script calls: targeted events, synchronous calls that return text, and multi-target
 * publishes.
 */
package app.bridge;

public interface JsInvoker {
    void dispatchEvent(String event, String jsonData, String targetId);
    String invokeSync(String event, String jsonData);
    void publishEvent(String eventName, String jsonData, String targetsStr);
}
