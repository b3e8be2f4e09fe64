/*
 * Runs an endless poll loop on its own thread as a background service: each pass has MessagePuller
 * pull and show messages, then sleeps for the interval the server returned or a 70-second default.
 * onCreate builds the puller before starting the thread, and onDestroy interrupts the thread and
 * shuts down the puller's HTTP client. startService starts the service only when the
 * running-services list does not already contain it.
 */
package com.galrovio.notification;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class NotificationService extends Service {
		
	public static final String SERVICE_NAME = "com.galrovio.notification.NotificationService";
	public static final String TAG = SERVICE_NAME;
	/**
	 * 70 seconds in milliseconds, used when the server gives no positive wait.
	 */
	private final int DEFAULT_INTERVAL = 1000*70;
	MessagePuller puller = null;
	Thread thread = null;
	
	Runnable threadRunnable = new Runnable(){
		public void run(){
			while (true){
				// The server's wait is in seconds: 45 becomes 45000 ms, while 0 or a negative
				// value falls back to 70000 ms.
				int interval = puller.pullMessage();
				if (interval <= 0)
				{
					interval = DEFAULT_INTERVAL;
				}
				else{
					interval *= 1000;
				}
				
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt from onDestroy ends the loop here; if it arrives during
					// pullMessage, the next sleep throws at once.
					break;
				}
			}
		}
	};
	
	@Override
	public void onCreate() {
		// The puller must exist before the thread starts, because the loop calls it straight away.
		puller = new MessagePuller(this); 
		 thread = new Thread(threadRunnable);
		 thread.start();
		
		Log("NotificationService::onCreate");
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		thread.interrupt();
		thread = null;
		puller.destroy();
		puller = null;
		Log("NotificationService::onDestroy");
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log("NotificationService::onStartCommand");
		// Asks the system to restart the service and deliver the last Intent again if the process
		// is killed.
		return START_REDELIVER_INTENT;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		Log("NotificationService::onStart");
		super.onStart(intent, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log("NotificationService::onBind");
		// The service is started, never bound, so binding returns no interface.
		return null;
	}
	
	public static void startService(Context context) 
	{	
		boolean isServiceRunning = false;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, so the list is not cut short before
		// this one.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getClassName().equals(NotificationService.SERVICE_NAME)) {
				isServiceRunning = true;
			}
		}
		if (!isServiceRunning) {
			Intent i = new Intent(context, NotificationService.class);
			context.startService(i);
		}
	}

	public static void Log(String log) {
		Log.i(TAG, log);
	}
	
}
