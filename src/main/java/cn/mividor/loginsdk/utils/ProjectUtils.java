/*
 * Static, stateless helpers for the SDK's requests and prompts. A request signature comes from
 * signString followed by sign: the parameters, sorted by name and without the signature fields,
 * are joined and hashed with the key appended. encodeQueryString produces the URL-encoded form
 * that is sent. The other helpers read reply streams, query the network and the package manager,
 * and build the Wi-Fi prompt from MaterialDialog and RHelper lookups.
 */
package cn.mividor.loginsdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import cn.mividor.loginsdk.common.CommonParameters;
import cn.mividor.loginsdk.listener.PhoneListener;
import cn.mividor.loginsdk.widget.MaterialDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 项目工具类：签名、请求参数、网络与应用信息
 */
public class ProjectUtils {

	/**
	 * 按参数名排序拼接成 key=value&key=value（不含sign与sign_type），供签名使用
	 */
	public static String signString(HashMap<String, String> params) {
		StringBuilder sb = new StringBuilder();
		// TreeMap sorts keys by String.compareTo, so {b=2, a=1, sign=x} gives a=1&b=2. Values are
		// not URL-encoded, and a null value prints as null.
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			String key = entry.getKey();
			if (key.equals("sign") || key.equals("sign_type")) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(key).append('=').append(entry.getValue());
		}
		return sb.toString();
	}

	/**
	 * MD5签名：MD5(text + key)，小写十六进制
	 */
	public static String sign(String text, String key, String charset) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// The key is appended to the text, not sent alone: sign("a=1", "k", "UTF-8") hashes
			// "a=1k".
			byte[] digest = md5.digest((text + key).getBytes(charset));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking to 0-255 makes each byte exactly two lowercase hex digits, so the result
				// is 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// MD5 is a required algorithm on Java, so in practice an unknown charset name is what
			// lands here, as an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 参数编码成查询串
	 */
	public static String encodeQueryString(HashMap<String, String> params) {
		StringBuilder sb = new StringBuilder();
		try {
			// Order follows HashMap iteration, not the sorted order signString uses. A null value
			// is sent as an empty string.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	public static String convertStreamToString(InputStream is) {
		if (is == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int len;
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Decodes the whole body as UTF-8. A read error gives null, and the stream is closed
			// either way.
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// False when no network is active; mobile data or any other network type also counts as
		// not Wi-Fi.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * 非Wi-Fi网络下提示用户是否继续下载：继续为onSuccess，取消为onFail
	 */
	public static void showDontWifiPromptDialog(Context context, final PhoneListener<String> listener) {
		// Each button dismisses the dialog itself before calling the listener, since
		// MaterialDialog does not close on click.
		final MaterialDialog dialog = new MaterialDialog(context);
		dialog.setTitle(context.getString(RHelper.getStringResIDByName(context, "gyt_wifi_title")));
		dialog.setMessage(context.getString(RHelper.getStringResIDByName(context, "gyt_wifi_message")));
		dialog.setNegativeButton(context.getString(RHelper.getStringResIDByName(context, "gyt_wifi_cancel")),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						listener.onFail("cancel");
					}
				});
		dialog.setPositiveButton(context.getString(RHelper.getStringResIDByName(context, "gyt_wifi_continue")),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						listener.onSuccess("continue");
					}
				});
		dialog.show();
	}

	public static boolean hasAppInPhone(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 已安装的客户端应用版本名，未安装时为空串
	 */
	public static String getGyyxAppVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					CommonParameters.GYT_PACKNAME, 0);
			// A missing package and a null versionName both give the empty string.
			return info.versionName == null ? "" : info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
