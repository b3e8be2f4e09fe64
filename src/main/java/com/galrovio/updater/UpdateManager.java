/*
 * Reads a version file from a server on a background thread and compares its version code with the
 * installed package's. If the server's is newer, it offers an update on the main thread. Accepting
 * the offer opens a progress dialog and starts a second thread that downloads the APK into
 * app-private files. The download resumes a partial file when a stored MD5 marker matches the
 * server's MD5. Worker threads reach the UI by posting mHandler messages and share mVersionInfo,
 * mProgress and mBytes. When the download ends, installApk checks the file's MD5 before launching
 * the installer, and failures go to the optional UpdateCallback.
 */
package com.galrovio.updater;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;

public class UpdateManager
{
	// context
	private Context mContext;
	private final String TAG = "Version Update";

	/**
	 * Base URL, which ends with the slash when set by the one-URL constructor; it is joined
	 * directly with mVersionFile and with relative download URLs.
	 */
	private String mServerUrl;
	private String mVersionFile;
	/**
	 * Written by the version-check thread and null until a check succeeds; the dialogs, download
	 * thread and installApk all read it afterwards.
	 */
	private VersionInfo mVersionInfo = null;
	
     // progress
	private int mProgress = 0;
	/**
	 * Progress text such as "512K / 2048K", written by the download thread and shown by the
	 * handler.
	 */
	private String mBytes = "";
	
    // dialog
	private Dialog mNoticeDialog;
	private Dialog mDownloadDialog;
	private ProgressBar mProgressBar;
	private TextView mProgressText;
	/**
	 * True while the notice dialog is showing; getVersionRunnable returns early while it is set,
	 * so repeated checks do not stack dialogs.
	 */
	private Boolean mOpened = false;
	/**
	 * Set by the download dialog's cancel button; the download loop tests it after each chunk is
	 * written.
	 */
	private Boolean mInterceptFlag = false;
	private boolean mShowNoUpdateTip = true;
	
	// md5 file
	private final String mLocalApkMd5File = "apk.md5";
	/**
	 * An MD5 digest is 16 bytes, which gives 32 hex characters in the marker file.
	 */
	private final int MD5_LENGTH = 32;

    // messages
	private final int MSG_SHOW_NOTICE_DIALOG = 1;
	private final int MSG_DOWNLOAD_PROGRESS = 2;
	private final int MSG_DOWNLOAD_OVER = 3;
	private final int MSG_DOWNLOAD_ERROR = 4;
	private final int MSG_SHOW_NOUPDATE_TIP = 5;	

	/**
	 * Bound to the main looper, so dialogs and views are touched on the UI thread even though the
	 * messages come from worker threads.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper())
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case MSG_SHOW_NOTICE_DIALOG:
				{
				    showNoticeDialog();
				    break;
				}
				case MSG_DOWNLOAD_PROGRESS:
				{
                    // show progress
					mProgressBar.setProgress(mProgress);
					mProgressText.setText(mBytes);
					break;
				}
				case MSG_DOWNLOAD_OVER:
				{
					mDownloadDialog.dismiss();
					installApk();
					break;
				}
				case MSG_DOWNLOAD_ERROR:
				{
					// Only closes the dialog; the callback was already called by postException.
					mDownloadDialog.dismiss();
					break;
				}
                case MSG_SHOW_NOUPDATE_TIP:
				{
					showMessageBox("提示","已是最新版本");
					break;
				}
				default:
					break;
			}
		}
	};

	private UpdateCallback updateCallback;

	public UpdateManager(Context context, String url, UpdateCallback callback)
	{
		mContext = context;
		int i = url.lastIndexOf("/");
        if(i >= 0 && i < url.length() - 1)
        {
    		mServerUrl = url.substring(0, i + 1);
    		mVersionFile = url.substring(i + 1);
    		updateCallback = callback;
        }
	}

	/**
	 * The parts are stored as given and concatenated unchanged, so serverUrl must end with its own
	 * separator.
	 */
	public UpdateManager(Context context, String serverUrl, String versionFile, UpdateCallback callback)
	{
		mContext = context;
		mServerUrl = serverUrl;
		mVersionFile = versionFile;
		updateCallback = callback;
	}

	/**
	 * Returns at once; the check, including network I/O, runs on a new thread.
	 */
	public void checkUpdate(boolean showNoUpdateTip)
	{
		mShowNoUpdateTip = showNoUpdateTip;
		Thread getVersionThread = new Thread(getVersionRunnable);
		getVersionThread.start();
	}

	private Runnable getVersionRunnable = new Runnable()
	{
		public void run()
		{
			if(mOpened)
				return;

            // check version
			mVersionInfo = getVersionInfoFromServer();
			if(mVersionInfo == null)
			{
        	    if(updateCallback != null)
        	        updateCallback.onFailedGetVersion(mServerUrl + mVersionFile);
        		return;
			}

        	try
        	{
        		// The installed versionCode is compared with the server's; an equal or higher
        		// local code counts as up to date.
        		PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        		int versionCode = pi.versionCode;
        		if(versionCode < mVersionInfo.getVersionCode())
        		{
        			mHandler.sendEmptyMessage(MSG_SHOW_NOTICE_DIALOG);
        		}
        		else
        		{
        			if(mShowNoUpdateTip)
        			    mHandler.sendEmptyMessage(MSG_SHOW_NOUPDATE_TIP);
        		}
        	}
        	catch(PackageManager.NameNotFoundException e)
        	{
        	    e.printStackTrace();
        	    if(updateCallback != null)
        	        updateCallback.onFailedGetVersion(mServerUrl + mVersionFile);
        	}
        }
	};
	
    private Runnable downloadApkRunnable = new Runnable()
    {
        public void run()
        {
        	String strDownloadURL = null;
            try
            {
            	// get download url
            	strDownloadURL = mVersionInfo.getDownloadURL();
            	// A relative name such as "app.apk" becomes mServerUrl + "app.apk".
            	if(strDownloadURL.indexOf("http://") != 0 && strDownloadURL.indexOf("https://") != 0)
            	{
            		// if this is not full download URL, Add download URL prefix.
            		strDownloadURL = mServerUrl + mVersionInfo.getDownloadURL();
            	}
            	
            	// check if this apk has been downloaded or has downloaded partially.
            	int downloaded_size = getDownloadedSize();
            	Log.i(TAG, "downloaded size = " + downloaded_size);
            	
            	URL url = new URL(strDownloadURL);
            	HttpURLConnection conn = (HttpURLConnection)url.openConnection();

	            conn.setConnectTimeout(10 * 1000);
	            conn.setReadTimeout(10 * 1000);
            	// This first connection is used only to read Content-Length, which is -1 when the
            	// server does not send one.
            	long length = conn.getContentLength();
            	conn.disconnect();
            	Log.i(TAG, "whole length = " + length);
            	// An already complete file skips the transfer, and installApk still verifies its
            	// MD5.
            	if(length == downloaded_size)
            	{
            		// the apk has been downloaded.
            		mHandler.sendEmptyMessage(MSG_DOWNLOAD_OVER);
            	}
            	else
            	{
	            	// request partial data
            		conn = (HttpURLConnection)url.openConnection();
            		
    	            conn.setConnectTimeout(3000);
    	            conn.setReadTimeout(3000);
    	            // With 1000 bytes on disk and a length of 5000, this requests
    	            // "bytes=1000-5000".
    	            String prop = "bytes=" + downloaded_size + "-" + length;
    	            conn.setRequestProperty("Range", prop);
    	            
		  	        // get response
	    	        InputStream is = conn.getInputStream();
		            
	    	        int nMode = Context.MODE_WORLD_READABLE;
		            // Append mode keeps the bytes already on disk when resuming; otherwise
		            // openFileOutput starts the file empty.
		            if(downloaded_size > 0)
		            	nMode += Context.MODE_APPEND;
		            	
		            FileOutputStream out = mContext.openFileOutput(mVersionInfo.getApkName(), nMode);
		            byte buf[] = new byte[1024 * 1024];
		          
        		    do
		            {
		                int nRead;
		                try
		                {
		                	// On a read error the loop ends through break, so the streams below
		                	// are still closed.
		                	nRead = is.read(buf);
		                }
		                catch(IOException e)
		                {
	                        e.printStackTrace();
	                        Log.i(TAG, "Failed to download apk(1).");
	                        
	            			postException(strDownloadURL);
	            			break;
		                }
		                
		                // send progress msg
		                downloaded_size += nRead;
		                // Computed in float to avoid integer division, so 1536K of 3072K gives 50.
		                mProgress = (int)(((float)downloaded_size / (float)length) * 100);
		                mBytes = String.format("%dK / %dK", downloaded_size / 1024, length / 1024);
		                mHandler.sendEmptyMessage(MSG_DOWNLOAD_PROGRESS);
		                
		                // A read returns -1 at end of stream, which is the only path here that
		                // sends MSG_DOWNLOAD_OVER.
		                if(nRead <= 0)
		                {
		                    mHandler.sendEmptyMessage(MSG_DOWNLOAD_OVER);
		                    break;
		                }
		                
		                out.write(buf, 0, nRead);
		            } while(!mInterceptFlag);

		            is.close();
		            out.close();

		        	// write MD5
        			out = mContext.openFileOutput(mLocalApkMd5File, Context.MODE_PRIVATE);
		            out.write(mVersionInfo.getApkMd5().getBytes());
		            out.close();		
		        	Log.i(TAG, "write md5 " + mVersionInfo.getApkMd5());
            	}
            }
            catch(Exception e)
            {
                e.printStackTrace();
                Log.i(TAG, "Failed to download apk(2).");
                
    			postException(strDownloadURL);
            }
        }
        
        // Tells the UI to close the progress dialog, then calls the callback on this download
        // thread.
        private void postException(String downloadURL)
        {
			// Notify download error message
			mHandler.sendEmptyMessage(MSG_DOWNLOAD_ERROR);

        	if(updateCallback != null)
    			updateCallback.onFailedDownload(downloadURL);
        }
    };

	// show message box
	private void showMessageBox(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("确定",
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});

		Dialog dlg = builder.create();
		// The dialog cannot be dismissed by back or an outside touch, so only the button closes
		// it.
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
	}

	// show update notice dialog
	private void showNoticeDialog()
	{
		// build dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("版本更新");
		// The body text comes from the parsed version info.
		builder.setMessage(mVersionInfo.getDisplayMessage());
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The notice is dismissed and the download dialog opened, which also
						// starts the download; clearing mOpened lets later checks run again.
						mNoticeDialog.dismiss();

						// show dialog of downloading latest version
						showDownloadDialog();

						mOpened = false;
					}
				});
		builder.setNegativeButton("以后再说", // cancel update
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					mNoticeDialog.dismiss();

					mOpened = false;
				}
			});

		mNoticeDialog = builder.create();
		// show dialog
		mNoticeDialog.setCancelable(false);
		mNoticeDialog.setCanceledOnTouchOutside(false);
		
		mNoticeDialog.show();
		// Set only after show, on the main thread, which the version thread reads as its guard.
		mOpened = true;
	}

	// show downloading dialog
	private void showDownloadDialog()
	{
		// build dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件更新");
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// The layout and views are found by name in the app package; getIdentifier returns 0 when
		// a name is absent.
		View v = inflater.inflate(getResourceId("layout", "progress"), null);
		mProgressBar = (ProgressBar)v.findViewById(getResourceId("id", "updateProgress"));
        mProgressText = (TextView)v.findViewById(getResourceId("id", "progressText"));
        
		builder.setView(v);
		// cancel download
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Cancelling only sets the flag; the worker thread stops after finishing its
					// current chunk.
					mDownloadDialog.dismiss();
					// set stop download flag
					mInterceptFlag = true;
				}
			});

		mDownloadDialog = builder.create();
		// show dialog
		mDownloadDialog.setCancelable(false);
		mDownloadDialog.setCanceledOnTouchOutside(false);
		mDownloadDialog.show();
		
		// download apk
		downloadLatestVersionApk();
	}

	// download latest version APK file into the app's files directory
	private void downloadLatestVersionApk()
	{
		// Each call starts a new thread on the same shared runnable.
		Thread downloadApkThread = new Thread(downloadApkRunnable);
		downloadApkThread.start();
	}

	// install APK file
	private void installApk()
	{
		// getFilesDir is where openFileOutput wrote the APK.
		File downFile = new File(mContext.getFilesDir(), mVersionInfo.getApkName());	
		if(!downFile.exists())
		{
		    Log.e(TAG, downFile.getAbsolutePath() + " not exist.");
		    return;
		}
		
		// verify md5 of the downloaded file
		String fileMd5 = getFileMd5(downFile);
		String expectedMd5 = mVersionInfo.getApkMd5();
		// On mismatch, both the APK and the marker are deleted, so the next attempt starts from
		// byte 0. The callback gets the download URL as stored in the version info.
		if(fileMd5 == null || expectedMd5 == null || !fileMd5.equalsIgnoreCase(expectedMd5.trim()))
		{
		    Log.e(TAG, downFile.getAbsolutePath() + " md5 not match.");
		    downFile.delete();
		    mContext.deleteFile(mLocalApkMd5File);
		    if(updateCallback != null)
		        updateCallback.onFailedDownload(mVersionInfo.getDownloadURL());
		    return;
		}
		
		Log.i(TAG, downFile.getAbsolutePath());
		Uri uri = Uri.fromFile(downFile);

		// ACTION_VIEW with the package-archive MIME type hands the file to the system installer.
		// NEW_TASK is required when the context is not an Activity.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(uri, "application/vnd.android.package-archive");
		mContext.startActivity(i);
	}

	// get version info from server
	private VersionInfo getVersionInfoFromServer()
	{
		VersionInfo info = null;
		
		URL url = null;
		try
        {
	        url = new URL(mServerUrl + mVersionFile);
        }
        catch(MalformedURLException e)
        {
	        e.printStackTrace();
        }
        
        if(url != null)
        {
	        HttpURLConnection urlConn = null;
	        try
	        {
		        urlConn = (HttpURLConnection)url.openConnection();
	            // The response stream goes to XMLParserUtil.getUpdateInfo; any IOException leaves
	            // info null, which the caller reports as a failed version check.
	            info = XMLParserUtil.getUpdateInfo(urlConn.getInputStream());
	        }
	        catch(IOException e)
	        {
		        e.printStackTrace();
	        }
	        finally
	        {
	            // The connection is released on both the success and failure paths.
	            if(urlConn != null)
	                urlConn.disconnect();
	        }
        }
		
		return info;
	}
	
    // get the size of the partially downloaded file
	private int getDownloadedSize()
	{
		// Returns 0 unless the marker holds 32 bytes equal to the server MD5 and the APK file can
		// be opened.
		int size = 0;
		
		// read md5 from local
		try
		{
			byte local_md5[] = new byte[MD5_LENGTH];
			FileInputStream in = mContext.openFileInput(mLocalApkMd5File);
			try
	        {
				// A short or empty marker means no resumable download.
				if(MD5_LENGTH != in.read(local_md5))
				{
					Log.i(TAG, "no md5.");
					in.close();
					return 0;
				}
				in.close();
	        }
	        catch(IOException e)
	        {
		        e.printStackTrace();
		        return 0;
	        }
	        
			String md5ofLastVersion = new String(local_md5);
			Log.i(TAG, "read md5 " + md5ofLastVersion);
			
			// check md5
			if(!(mVersionInfo.getApkMd5().trim()).equalsIgnoreCase(md5ofLastVersion.trim()))
			{
				Log.i(TAG, "md5 not match.");
				return 0;
			}
			
			// check length
			FileInputStream apk = mContext.openFileInput(mVersionInfo.getApkName());
            try
            {
	            // available() on the freshly opened file is taken as its size on disk.
	            size = apk.available();
	            apk.close();
            }
            catch(IOException e)
            {
	            e.printStackTrace();
            }
		}
		catch(FileNotFoundException e1)
		{
			 e1.printStackTrace();
			 return 0;
		}
		
		return size;
	}
	
    // compute md5 of a file as a hex string
    private String getFileMd5(File file)
    {
    	try
    	{
    		// Reads the file in 8 KiB chunks into the digest. Any exception returns null, which
    		// installApk treats as a mismatch.
    		MessageDigest md = MessageDigest.getInstance("MD5");
    		FileInputStream in = new FileInputStream(file);
    		try
    		{
    			byte buf[] = new byte[8192];
    			int n;
    			while((n = in.read(buf)) > 0)
    				md.update(buf, 0, n);
    		}
    		finally
    		{
    			in.close();
    		}
    		StringBuilder sb = new StringBuilder();
    		for(byte b : md.digest())
    			sb.append(String.format("%02x", b & 0xff));
    		return sb.toString();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		return null;
    	}
    }
	
    // get resource id by name
    private int getResourceId(String type, String name)
    {
    	// Looks up the id by name and type in this package at runtime; the result is 0 if no such
    	// resource exists.
    	Resources res = mContext.getApplicationContext().getResources();
    	return res.getIdentifier(name, type, 
    			mContext.getPackageName());
    }
}
