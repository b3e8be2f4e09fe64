/*
 * Runs an APK download as a started service, shows its progress in a custom notification, and
 * opens the system installer once the file is saved. onStartCommand reads the URL, target path,
 * notification id, icon and ticker from intent extras. For the NOTIFY_GYT id, the isDownXms flag
 * stops a start request that arrives during a running download from beginning a second one.
 * Otherwise the service posts the notification and starts DownHttpUtils.download, whose callback
 * updates the progress text and bar. On success it installs through installApp; on failure it
 * cancels the notification. Both outcomes stop the service and clear the flag, which lives in the
 * service instance and so only spans start requests while the service stays alive.
 */
package cn.mividor.loginsdk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.mividor.loginsdk.net.download.DownHttpUtils;
import cn.mividor.loginsdk.net.download.http.AjaxCallBack;
import cn.mividor.loginsdk.utils.Logger;
import cn.mividor.loginsdk.utils.RHelper;

import java.io.File;

public class DownloadServer extends Service {

	/**
	 * 标题
	 */
	public static final String TITLE = "title";
	public static final String TICKER = "ticker";
	/**
	 * 小图标
	 */
	public static final String IMAGESMALL = "imagesmail";
	/**
	 * 大图标
	 */
	public static final String IMAGEBIG = "imagebig";
	/**
	 * 下载链接
	 */
	public static final String DOWNLOADURL = "downloadurl";
	/**
	 * Extra keys read by onStartCommand; a missing NOTIFYID defaults to NOTIFY_GYT.
	 */
	public static final String NOTIFYID = "notifyid";
	public static final String FILEURL = "fileurl";
	/**
	 * 下载ID
	 */
	public static final int NOTIFY_GYT = 2;
	/**
	 * Shared with the download callbacks, which rewrite its contentView and post it again under
	 * the same id.
	 */
	private Notification notification;

	private NotificationManager notificationManager;

	/**
	 * True while a download for NOTIFY_GYT is running; setDownloadStatus ignores other ids, so
	 * downloads under other ids are never guarded.
	 */
	private boolean isDownXms = false;

	@Override
	public void onCreate() {
		super.onCreate();

		Logger.i("-----> DownloadServer in onCreate");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void downLoading() {
		Toast.makeText(this.getApplication(), "开始下载", Toast.LENGTH_SHORT).show();
	}

	/**
	 * The toast shows first, then the service is stopped, then the flag is cleared so a later
	 * start request can download again.
	 */
	private void downFail(int notifyid) {
		Toast.makeText(this.getApplication(), "下载失败", Toast.LENGTH_SHORT).show();
		this.stopSelf();
		setDownloadStatus(notifyid, false);
	}

	private void setDownloadStatus(int notifyid, boolean downloadstatus) {
		if (notifyid == NOTIFY_GYT) {
			isDownXms = downloadstatus;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.i("-----> DownloadServer in onStartCommand");

		// With START_NOT_STICKY the system never restarts the service with a null intent, so the
		// intent is read directly.
		String fileurl = intent.getStringExtra(FILEURL);

		final int notifyid = intent.getIntExtra(NOTIFYID, NOTIFY_GYT);
		
		// If no icon extra is given, it falls back to the drawable resource named lunche, found
		// through RHelper.
		int imagebig = intent.getIntExtra(IMAGEBIG, RHelper.getDrawableResIDByName(this, "lunche"));
		String downloadurl = intent.getStringExtra(DOWNLOADURL);
		String ticker = intent.getStringExtra(TICKER);
		
		

		// A repeat start for NOTIFY_GYT during a running download never starts another download.
		if (notifyid == NOTIFY_GYT && isDownXms) {
			Logger.i("notificationManager  : " + notificationManager);
			// A notification is built only if none exists yet; the method then returns without
			// downloading.
			if (notificationManager == null) {// 为空的时候
				
				downLoading();
				
				notificationManager = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notification = new Notification();
				notification.icon = imagebig;
				notification.tickerText = ticker;
				notification.contentView = new RemoteViews(this.getPackageName(), RHelper.getLayoutResIDByName(this, "download_notification"));
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0,new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
				notification.contentIntent = contentIntent;
				notificationManager.notify(notifyid, notification);
			}
			return Service.START_NOT_STICKY;
		} else {
			// The download is marked as running before the URLs are checked; if either is missing,
			// downFail resets the flag.
			setDownloadStatus(notifyid, true);
			
		}

		Logger.i("downloadUrl : " +downloadurl);
		Logger.i("fileUrl : " + fileurl);
		// Both the source URL and the target file path are required; without either, the request
		// fails at once.
		if (fileurl != null && downloadurl != null) {
			notificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notification = new Notification();
			notification.icon = imagebig;
			notification.tickerText = ticker;
			notification.contentView = new RemoteViews(this.getPackageName(), RHelper.getLayoutResIDByName(this, "download_notification"));
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = contentIntent;
			notificationManager.notify(notifyid, notification);

			DownHttpUtils http = new DownHttpUtils();
			http.download(downloadurl, fileurl, new AjaxCallBack<File>() {

				@Override
				public void onLoading(long count, long current) {
					Logger.i("current : " + current + "  ,count : " + count);
					Logger.i(RHelper.getIdResIDByName(DownloadServer.this, "content_view_text1") + "");
					// The percentage is integer math, with the multiply done before the divide:
					// current 512 of count 2048 gives 512*100/2048 = 25%.
					notification.contentView
							.setTextViewText(
									RHelper.getIdResIDByName(DownloadServer.this, "content_view_text1"),
									"正在下载...  " + current * 100 / count
											+ "%");
					// The bar uses count as its maximum and current as its progress, both cast to
					// int.
					notification.contentView.setProgressBar(RHelper
							.getIdResIDByName(DownloadServer.this, "content_view_progress"),
							(int) count, (int) current, false);
					notificationManager.notify(notifyid, notification);
				}

				@Override
				public void onSuccess(File t) {
					Logger.i("download success : " + fileurl);
					// 下载完成后自动安装
					installApp(DownloadServer.this, fileurl);
					DownloadServer.this.stopSelf();
					setDownloadStatus(notifyid, false);
					super.onSuccess(t);
				}

				@Override
				public void onStart() {
					downLoading();

					super.onStart();
				}

				@Override
				public void onFailure(Throwable t, String strMsg) {
					// The progress notification is removed before the failure toast and the
					// service stop.
					notificationManager.cancel(notifyid);
					downFail(notifyid);
					super.onFailure(t, strMsg);
				}

			});

		} else {
			downFail(notifyid);
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * 下载完成后打开文件，提示用户安装。
	 * 
	 * @param context
	 * @param filePath
	 */
	public  void installApp(Context context, String filePath) {
		// From Android N on, a file URI is not allowed, so a content URI comes from FileProvider
		// with read permission granted. The authority must match a provider declared in the
		// manifest, or getUriForFile throws IllegalArgumentException.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			File apkFile = new File(filePath);
			Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".gyyxdown.fileprovider", apkFile);
			Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			install.setData(apkUri);
			install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(install);
		} else {
			// Before Android N, a plain file URI with the APK MIME type opens the installer.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(filePath)),
					"application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);

		}


	}

}
