/*
 * Performs the SDK's HTTP calls with HttpURLConnection and hands the results to PhoneListener
 * callbacks. sendHttp starts a new thread, URL-encodes the parameters through ProjectUtils and
 * calls gyyxApiRequest. gyyxApiRequest sends them as the query string and wraps the status code
 * and body in a RestResult. A 200 response whose JSON has is_success equal to "true" goes to
 * onSuccess, and every other outcome goes to onFail. Both timeouts are shared static values of 30
 * seconds.
 */
package cn.mividor.loginsdk.net;

import android.os.Build;

import cn.mividor.loginsdk.listener.PhoneListener;
import cn.mividor.loginsdk.utils.Logger;
import cn.mividor.loginsdk.utils.ProjectUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求
 */
public class HttpHelper {
	private static int readTimeout = 30000;
	private static int connectTimeout = 30000;

	/**
	 * The data travels in the URL and no body is written, even for POST, so Content-Length is 0.
	 * The status code is stored before the body is read, so if getInputStream throws for an error
	 * status, the catch blocks return the real code with the error stream as content.
	 */
	public static RestResult gyyxApiRequest(String requestMethod, String url,
			String postData) {
		RestResult result = new RestResult();

		HttpURLConnection conn = null;
		try {

			Logger.i("url : " + url + "?" + postData);
			conn = (HttpURLConnection) new URL(url + "?" + postData)
					.openConnection();

			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setRequestMethod(requestMethod);
			conn.setRequestProperty("Content-Length", "0");
			conn.setRequestProperty("Build", Build.MODEL);
			

			conn.connect();

			int responseCode = conn.getResponseCode();
			Logger.i("response : " + responseCode);
			
			result.setStatusCode(responseCode);
			result.setContent(ProjectUtils.convertStreamToString(conn
					.getInputStream()));
			
		} catch (FileNotFoundException ex) {
			// HttpURLConnection throws FileNotFoundException from getInputStream for statuses such
			// as 404; the status code is already stored at this point.
			result.setContent(ProjectUtils.convertStreamToString(conn
					.getErrorStream()));
			return result;
		} catch (IOException ex) {
			// 401 is chosen when the first stack frame's method name contains
			// getAuthorizationCredentials; otherwise only the error body is stored.
			String stackMethod = ex.getStackTrace()[0].getMethodName();
			if (stackMethod.contains("getAuthorizationCredentials")) {
				result.setStatusCode(401);
			} else {
				result.setContent(ProjectUtils.convertStreamToString(conn
						.getErrorStream()));
			}
			return result;
		} finally {
			// Runs after the content is read on every path, because the catch blocks build their
			// result before returning.
			if (conn != null) {
				conn.disconnect();
			}
		}

		return result;
	}

	/**
	 * 发送HTTP请求
	 * 
	 * @param url
	 * @param param
	 * @param listener
	 */
	public static void sendHttp(final String url,
			final HashMap<String, String> param, final PhoneListener<String> listener) {
		Logger.i("restResult : " + url);
		// Callbacks run on this worker thread, not the Android main thread, so listeners must post
		// to the main thread before touching views.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				RestResult emptyResult = new RestResult();
				RestResult restResult = HttpHelper.gyyxApiRequest("POST", url,
						ProjectUtils.encodeQueryString(param));
				// 解析json数据
				if (restResult.getStatusCode() == 200) {
					try {
						JSONObject jsonObject = new JSONObject(restResult.getContent());

						// optString gives "true" for both a JSON boolean true and the string
						// "true"; a missing key gives an empty string and goes to onFail.
						if (jsonObject.optString("is_success").equals("true")) {
							listener.onSuccess(restResult.getContent());
						} else {
							listener.onFail(restResult.getContent());
						}
					} catch (JSONException e) {
						e.printStackTrace();
						listener.onFail(restResult.getContent());
					}
				}else{
					Logger.i("请求服务器失败，返回状态码非200");
					if (listener != null) {
						// A non-200 response passes the string form of a new, empty RestResult,
						// not the server body.
						listener.onFail(emptyResult.toString());
					}
				}
				
			}
		}).start();
	}

}
