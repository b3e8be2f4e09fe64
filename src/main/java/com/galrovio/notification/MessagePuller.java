/*
 * Polls a push server for notes addressed to this device and shows each note as a status-bar
 * notification. pullMessage is called over and over from a background thread. It refreshes the
 * server URL from the game's saved preferences at most every five minutes, sends the combined
 * device id, and reads a reply whose first &&&-separated field is the wait in seconds before the
 * next poll. When a reply carries notes, it broadcasts an update Intent for the activity and posts
 * the notes to a main-thread handler that builds the notifications. The HTTP client is kept across
 * calls and rebuilt after any exception.
 */
package com.galrovio.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;

import com.galrovio.GameAssistant.R;
import com.galrovio.lib.GameAssistantHelper;

import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class MessagePuller {
	
    /**
     * pullMessage and updateServerUrl write the same delimiter as a literal, so changing this
     * value alone makes the splits disagree.
     */
    private final String SPLIT_FLAG = "&&&";
    final private String[] CLASS_NAMES = {
            "com.galrovio.GameAssistant.AskTaoAssistant",
            "com.galrovio.GameAssistant.AskTaoAssistant"
    };
    
    /**
     * Gives each note its own notification slot, so a new note does not replace the one before it.
     */
    private int nextNotificationId = 0;
    private final int MSG_NOTIFY = 1;
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    private final long URL_UPDATE_INTERVAL = 5 * 60 * 1000;
	private Context context = null;
	private HttpClient client = null;
	private String pnsId = "";
	private String serverUrl = "";
	private long urlUpdateTime = 0;
	/**
	 * One Intent is reused for every broadcast, and its extra is set once in the constructor.
	 */
	private Intent intent = new Intent("com.galrovio.GameAssistant.PNS_MSG");  
	
	/**
	 * Bound to the main looper, so notifications are built on the UI thread while pullMessage runs
	 * on the service's worker thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_NOTIFY:
                	// The payload is everything after the first delimiter, so a reply of
                	// 30&&&a&&&b gives notes a and b.
                	String[] notes = ((String)msg.obj).split(SPLIT_FLAG);
                	for (String note : notes) {
                		showNotification(note);
                	}
                default:
                	break;
            }
        }
    };
    
	public MessagePuller(Context context) {
		intent.putExtra("update_push_note_num", 1);
		this.context = context;
		// Uses the variant that takes a context because this runs inside the service, where
		// GameAssistantHelper.init may not have been called.
		this.pnsId = GameAssistantHelper.getPNSIdByContext(this.context); 
		NotificationService.Log("AndroidId:" + this.pnsId);
		client = new DefaultHttpClient();
		// Only the connect timeout is set here.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
	}
	
	public void destroy() {
		client.getConnectionManager().shutdown();
	}
	
	// 返回下次拉取前的等待秒数，0 表示使用默认间隔
	public int pullMessage() {
		// Usually cheap, because the URL is read from preferences again only after the five-minute
		// interval has passed. An empty URL means polling is off, and returning 0 makes the caller
		// wait the default interval.
		updateServerUrl();
		if (serverUrl.length() == 0) {
			return 0;
		}
		
		String body;
		try {
			HttpGet get = new HttpGet(serverUrl + "?id=" + pnsId);
			HttpResponse response = client.execute(get);
			
			if (response.getStatusLine().getStatusCode() == 200) {
				body = EntityUtils.toString(response.getEntity(), "UTF-8");
				NotificationService.Log("GET : " + body);

				if (body == null || body.equals("")) {
					return 0;
				}
				else {
					// A limit of 2 keeps any further delimiters inside the notes part. A reply of
					// 45 has one part, so no notes are shown and the next poll comes in 45
					// seconds. A first part that is not an integer throws, lands in the catch, and
					// gives 0.
					String[] parts = body.split("&&&", 2);
					if (parts.length > 1) {
						// The broadcast goes out before the notes are handed to the handler, so
						// the activity's receiver is told about the update apart from the
						// notification display.
						this.context.sendBroadcast(this.intent);  
						Message msg = new Message();
			            msg.what = MSG_NOTIFY;
			            msg.obj = parts[1];
			            this.handler.sendMessage(msg);
					}
					return parts.length >= 1 ? Integer.parseInt(parts[0]) : 0;
				}	
			}
			// Reached only for non-200 responses, and it releases the response body before
			// returning 0.
			EntityUtils.consume(response.getEntity());
		}
		catch (Exception e)
		{
			NotificationService.Log("pullMessage " + e.toString());
			
			// Shuts down the old client and builds a new one with the same timeout, so the next
			// poll starts with fresh connection state.
			client.getConnectionManager().shutdown();
			client = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
		}
		return 0;
	}
	
	private String getStringForKey(String key) {
		// Reads the preferences file that Cocos2d-x uses for its saved user defaults, which is how
		// values set by the game reach this service.
		return context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getString(key, "");
	}
	
	private void updateServerUrl() {
		Date dt = new Date();
		// A urlUpdateTime of 0 forces a load on the first call; after that the stored URL is kept
		// until 300000 ms have passed since the last load.
		if (urlUpdateTime == 0 || dt.getTime() - urlUpdateTime >= URL_UPDATE_INTERVAL) {
			urlUpdateTime = dt.getTime();

			String bindInfo = getStringForKey("PN_BindInfo");
			// Without bind info, polling is off: serverUrl is cleared so pullMessage returns
			// early.
			if (bindInfo.length() == 0) {
				serverUrl = "";
			}
			else {
				String[] urls = getStringForKey("PN_Url").split("&&&");
				if (urls.length == 1) {
					serverUrl = urls[0];
				}
				else if (urls.length > 1){

					// Picks one of several URLs evenly. Math.random() is always below 1, so the
					// index stays between 0 and length-1; for example, 3 URLs and a random value
					// of 0.7 give index 2.
					serverUrl = urls[(int)(Math.random() * urls.length)];
				}
			}
		}
	}
	
	private void showNotification(String text) {
		Intent intent;
		PendingIntent pi;
		
        try {
            // Launches the activity with from_pns set, which isStartedByPns reads back.
            intent = new Intent(context, getMainClass());
            intent.putExtra("from_pns", true);
            // Every note uses request code 0 and no flags, so all notes share one matching
            // PendingIntent.
            pi = PendingIntent.getActivity(context, 0, intent, 0);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }
        
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.note_layout);
        
    	contentView.setImageViewResource(R.id.image, R.drawable.wdicon);
    	contentView.setTextViewText(R.id.title, context.getString(R.string.push_name));
    	
    	contentView.setTextViewText(R.id.text, text);
        
        Notification n = new Notification();
        
    	n.flags |= Notification.FLAG_SHOW_LIGHTS;
        // 设置为自动取消（点击消息后，状态条中的消息就自动取消并清除）
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // DEFAULT_ALL turns on the default sound, vibration and lights.
        n.defaults = Notification.DEFAULT_ALL;
        // 设置所显示的图标（此图标也显示在状态条中）
        n.icon = R.drawable.wdicon;
        // 设置消息出现的时间，一般为System.currentTimeMillis()
        n.when = System.currentTimeMillis();

        n.contentView = contentView;
        n.contentIntent = pi;
        
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Post-increment: the first note uses id 0, the next uses 1, and so on for as long as this
        // puller lives.
        manager.notify(nextNotificationId++, n);
	}
    
    private int getAppIcon() {
        return context.getApplicationInfo().icon;
    }

    private String getAppName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    private Class<?> getMainClass() throws ClassNotFoundException {
        int version = Build.VERSION.SDK_INT;
        boolean supportsNative = version >= Build.VERSION_CODES.GINGERBREAD;
        // Chooses the entry by API level: GINGERBREAD or later uses index 1, and anything earlier
        // uses index 0.
        return Class.forName(CLASS_NAMES[supportsNative ? 1 : 0]);
    }
}
