/*
 * Runs one HTTP exchange for a request that subclasses describe by method, URL and JSON body. send
 * queues performRequest on a shared executor. performRequest adds the common parameters, opens and
 * configures the connection, writes the body for POST, and reads and parses the reply. Every
 * outcome goes to the caller only through notifySuccess or notifyError, which post the
 * ProtocolCallback call through MainHandler instead of making it on the worker thread.
 */
package app.auth;

import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.strings.Strings;
import app.util.AppContext;
import app.util.MainHandler;
import app.util.ThreadPools;

public abstract class BaseProtocol {
    public abstract String getMethod();

    public abstract JSONObject getBody();

    public abstract URL getUrl();

    /**
     * For a method other than GET or POST it returns before setting timeouts or connecting, and
     * the later getResponseCode call then connects with the connection's defaults.
     */
    private void configureConnection(HttpURLConnection conn) throws IOException {
        if (conn == null) return;
        if (TextUtils.equals("GET", getMethod())) { // GET
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        } else if (TextUtils.equals("POST", getMethod())) { // POST
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestMethod("POST");
            // Output has to be enabled before connect, or performRequest could not get the output
            // stream for the body.
            conn.setDoOutput(true);
        } else {
            return;
        }
        conn.setDoInput(true);
        conn.setUseCaches(false);
        // Redirects are not followed, so a 3xx reply reaches the response-code check and is
        // reported as a failure.
        conn.setInstanceFollowRedirects(false);
        // Both limits are 10000 ms: ten seconds to connect and ten seconds for each read.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.connect();
    }

    private JSONObject performRequest(ProtocolCallback callback) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            URL requestUrl = getUrl();
            // For GET the common plat and sdkversion values are added to the subclass URL's query.
            // For POST they go into the body under common_parameters.
            if (TextUtils.equals("GET", getMethod())) {
                Uri.Builder builder = Uri.parse(requestUrl.toString()).buildUpon();
                builder.appendQueryParameter("plat", "0");
                builder.appendQueryParameter("sdkversion", "3.1.1");
                requestUrl = new URL(builder.toString());
            }
            conn = (HttpURLConnection) requestUrl.openConnection();
            configureConnection(conn);
            if (TextUtils.equals("POST", getMethod())) {
                JSONObject body = getBody();
                // A null body sends no bytes, even though the connection was set up for output.
                if (body != null) {
                    // append common parameters
                    JSONObject commonParams = new JSONObject();
                    commonParams.put("sdkversion", "3.1.1");
                    commonParams.put("plat", 0);
                    body.put("common_parameters", commonParams);

                    out = conn.getOutputStream();
                    out.write(body.toString().getBytes());
                    out.flush();
                }
            }
            // check the response code
            int responseCode = conn.getResponseCode();
            // Any status other than 200, such as 204, becomes error -3, the status is appended to
            // the request-failed text, and the response body is not read.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                notifyError(-3, AppContext.appContext.getResources().getString(Strings.requestFailed) + " " + responseCode, callback);
                return null;
            }
            // get the data
            in = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuffer strBuffer = new StringBuffer("");
            String line;
            // readLine strips line endings and each line gets CRLF added back, which the JSON
            // parser treats as whitespace.
            while ((line = reader.readLine()) != null) {
                strBuffer.append(line);
                strBuffer.append("\r\n");
            }
            JSONObject responseObject = null;
            try {
                responseObject = new JSONObject(strBuffer.toString());
                // notifySuccess sits inside this try, so an exception it throws is also reported
                // as the -1 parse error.
                notifySuccess(responseObject, callback);
            } catch (Exception e) {
                notifyError(-1, AppContext.appContext.getResources().getString(Strings.parseFailed) + " " + e.toString(), callback);
                return null;
            }
            return responseObject;
        } catch (Exception e) {
            notifyError(-3, AppContext.appContext.getResources().getString(Strings.requestFailed) + " " + AppContext.appContext.getResources().getString(Strings.connectionFailed), callback);
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception e) {
            }
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
            try {
                if (conn != null) conn.disconnect();
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Returns at once. The result arrives later through the callback, and if the callback is null
     * the outcome is discarded.
     */
    public void send(ProtocolCallback callback) {
        ThreadPools.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                performRequest(callback);
            }
        });
    }

    private void notifySuccess(
            final JSONObject data,
            final ProtocolCallback callback) {
        // The null check runs when the posted runnable executes, not when it is posted.
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != callback) {
                    callback.onSuccess(data);
                }
            }
        });
    }

    private void notifyError(
            final int error,
            final String errorMsg,
            final ProtocolCallback callback) {
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != callback) {
                    callback.onFail(error, errorMsg);
                }
            }
        });
    }
}
