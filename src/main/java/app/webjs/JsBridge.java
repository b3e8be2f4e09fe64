/*
 * Exposes methods to WebView JavaScript and forwards each call to a JsInvoker. The asynchronous
 * entry points log the call and then post the forwarding onto the main thread through mainHandler,
 * because script calls arrive on a WebView background thread. syncinvoke instead calls the invoker
 * on the calling thread so it can return a result. invoke and invokeHandler both route to
 * dispatchEvent, while publishHandler routes to publishEvent.
 */
package app.webjs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import app.bridge.JsInvoker;

import app.util.Logger;

public class JsBridge {
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private JsInvoker callback;

    public JsBridge(JsInvoker cb) {
        this.callback = cb;
    }

    @JavascriptInterface
    public void invoke(String type, String data, String id) {
        Logger.debug("JSInterface", String.format("invoke is called! event=%s, params=%s, callbackId=%s", type, data, id));
        // Control returns to the script at once; dispatch happens later on the main thread, and a
        // null invoker drops it.
        this.mainHandler.post(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.dispatchEvent(type, data, id);
                }
            }
        });
    }

    @JavascriptInterface
    public void invokeHandler(String type, String data, String id) {
        Logger.debug("JSInterface", String.format("invokeHandler is called! event=%s, params=%s, callbackId=%s", type, data, id));
        this.mainHandler.post(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.dispatchEvent(type, data, id);
                }
            }
        });
    }

    @JavascriptInterface
    public void publishHandler(String type, String data, String ids) {
        Logger.debug("JSInterface", String.format("publishHandler is called! event=%s, params=%s, viewIds=%s", type, data, ids));
        this.mainHandler.post(new Runnable() {
            public void run() {

                if (callback != null) {
                    // The ids string is passed through without parsing, so the invoker decides how
                    // to read it.
                    callback.publishEvent(type, data, ids);
                }
            }
        });
    }

    @JavascriptInterface
    public String syncinvoke(String type, String data) {
        Logger.debug("JSInterface", String.format("syncinvoke is called! event=%s, params=%s", type, data));
        // With no invoker, the script receives an empty JSON object string. Otherwise the script's
        // thread blocks until invokeSync returns its reply.
        return callback == null ? "{}" : callback.invokeSync(type, data);
    }
}
