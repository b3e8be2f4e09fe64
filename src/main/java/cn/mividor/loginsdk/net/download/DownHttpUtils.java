/*
 * Downloads a URL into a file on a new thread per call and reports back on the main thread through
 * the caller's AjaxCallBack. onStart is posted first, then throttled onLoading updates, then
 * either onSuccess with the file or onFailure with the IOException. downloadToFile does the
 * blocking work and feeds progress through an EntityCallBack, which rate-limits the calls before
 * posting them.
 */
package cn.mividor.loginsdk.net.download;

import android.os.Handler;
import android.os.Looper;

import cn.mividor.loginsdk.net.download.http.AjaxCallBack;
import cn.mividor.loginsdk.net.download.http.EntityCallBack;
import cn.mividor.loginsdk.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载：在后台线程下载到目标文件，进度与结果通过AjaxCallBack在主线程通知
 */
public class DownHttpUtils {
	private static final int TIMEOUT = 30000;
	/** 进度通知的最小间隔（毫秒） */
	private static final long NOTICE_INTERVAL = 500;

	/**
	 * Bound to the main looper, so every AjaxCallBack method runs on the UI thread whatever thread
	 * posts it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void download(final String url, final String target, final AjaxCallBack<File> callBack) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final File file = downloadToFile(url, new File(target), new EntityCallBack() {
						private long lastNotice;

						@Override
						public void callBack(final long total, final long current, boolean forceUpdate) {
							long now = System.currentTimeMillis();
							// Drops updates less than 500 ms after the last one shown; a tick 200
							// ms later is skipped. The final forced call bypasses the check, so
							// the last progress is always posted.
							if (!forceUpdate && now - lastNotice < NOTICE_INTERVAL) {
								return;
							}
							lastNotice = now;
							handler.post(new Runnable() {
								@Override
								public void run() {
									callBack.onLoading(total, current);
								}
							});
						}
					});
					handler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(file);
						}
					});
				} catch (final IOException e) {
					Logger.i("download failed : " + e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e, e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	private File downloadToFile(String url, File file, EntityCallBack entityCallBack) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			int code = conn.getResponseCode();
			// Any status other than 200 becomes an IOException and so ends in onFailure.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("response code " + code);
			}
			// getContentLength gives -1 when the server sends no length, so onLoading can receive
			// a total of -1.
			long total = conn.getContentLength();
			long current = 0;
			InputStream in = conn.getInputStream();
			// FileOutputStream replaces whatever the target file held before.
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					current += len;
					entityCallBack.callBack(total, current, false);
				}
				entityCallBack.callBack(total, current, true);
			} finally {
				out.close();
				in.close();
			}
			return file;
		} finally {
			conn.disconnect();
		}
	}
}
