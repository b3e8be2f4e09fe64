/*
 * Hosts the Cocos2d-x game view in an immersive fullscreen activity and supplies the device,
 * clipboard, QR-scan and update services that native code reaches through GameAssistantHelper.
 * onCreate registers this activity as the helper's listener, registers a receiver for the
 * push-message broadcast and starts the notification service, and onDestroy unregisters that
 * receiver. When the background poller broadcasts that new notes arrived, MsgReceiver passes that
 * on to native code. The clipboard manager is fetched once in onCreate and reused by the copy and
 * paste methods.
 */
package com.galrovio.GameAssistant;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.galrovio.lib.GameAssistantHelper;
import com.galrovio.notification.NotificationService;
import com.galrovio.updater.UpdateManager;
import com.google.zxing.client.android.CaptureActivity;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AskTaoAssistant extends Cocos2dxActivity implements GameAssistantHelper.GameAssistantHelperListener
{

	static {
        // Runs when the class is loaded, before any instance exists, so the native methods
        // declared on GameAssistantHelper can link to the game library.
        System.loadLibrary("game");
    }
	
	private Cocos2dxGLSurfaceView glSurfaceView;
	private ClipboardManager clipboard;
	private MsgReceiver msgReceiver;
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Must run before native code calls any forwarding method on GameAssistantHelper, because
        // those methods dereference the static listener set here.
        GameAssistantHelper.init(this, this); 
        msgReceiver = new MsgReceiver();  
        IntentFilter intentFilter = new IntentFilter();  
        // This action string must match the Intent that MessagePuller broadcasts when a pull
        // returns notes.
        intentFilter.addAction("com.galrovio.GameAssistant.PNS_MSG");  
        registerReceiver(msgReceiver, intentFilter); 
        NotificationService.startService(this);
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {    	
    	glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Called only after glSurfaceView is assigned, because hideSystemUI dereferences it.
        hideSystemUI();
        return glSurfaceView;
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the flags each time the window regains focus, so coming back from another
        // window restores fullscreen.
        if (hasFocus)
        {
            hideSystemUI();
        }
    }
    
    private void hideSystemUI() {
        glSurfaceView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );

    }

	@Override
	public void showEditTextDialog(final String title, final String content,
			final int inputMode, final int inputFlag, final int returnType, final int maxLength) {
		// Native code can switch the dialog off through setCanShowEditBoxDialog, and while that
		// flag is false the request is dropped without any feedback.
		if (GameAssistantHelper.canShowEditBoxDialog()) {
			super.showEditTextDialog(title, content, inputMode, inputFlag, returnType, maxLength);
		}
	}

	@Override
	public void scanQRCode() {
		// Starts the scanner activity and returns at once; no result is awaited here.
		startActivity(new Intent(AskTaoAssistant.this, CaptureActivity.class));
		
	}
	
	@Override
	public String getImei() {
		TelephonyManager tm = (TelephonyManager) 
				getSystemService(Context.TELEPHONY_SERVICE);   
		return tm.getDeviceId();
	}
	
	@Override
	public String getAndroidId() {
		return Settings.Secure.getString(getContentResolver(),
               Settings.Secure.ANDROID_ID); 
	}
	
	@Override
	public String getPNSId() {
		// Gives native code the same combined identifier that MessagePuller sends to the push
		// server.
		return GameAssistantHelper.getPNSIdByContext(this);
	}
	
	@Override
	public void checkVersionUpdate(String url, String versionFile, boolean bShowNoUpdateTip) {
		UpdateManager update = new UpdateManager(this, url, versionFile, null);
		update.checkUpdate(bShowNoUpdateTip);
	}
	
	@Override
	public void copy2Clipboard(String text) {
		// The text also serves as the clip's label.
		ClipData clip = ClipData.newPlainText(text, text);
		clipboard.setPrimaryClip(clip);
	}
	
	@Override
	public String pasteFromClipboard() {
		if (clipboard.hasPrimaryClip()) {
			// Only the first item is read, and a clip with no text gives an empty string rather
			// than null.
			ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            return item.getText() != null ? item.getText().toString() : "";
		}
		return "";
	}
	
	@Override
	public String getWifiMac() {
		// Starts empty so that any exception during the lookup still returns an empty string.
		String macAddress = "";   
	    try {   
	        WifiManager wifi=(WifiManager)getSystemService(Context.WIFI_SERVICE);
			WifiInfo info=wifi.getConnectionInfo();  
			macAddress=info.getMacAddress();
	   
	    } catch (Exception e) {   
	    }   
		return macAddress;
	}
	
	public void exit() {
        // Ends the whole process at once rather than finishing the activity through the normal
        // lifecycle.
        android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	public Boolean isStartedByPns() {
		Intent intent = getIntent();
		// A launch from a notification carries from_pns=true, set in
		// MessagePuller.showNotification; any other launch reads false.
		if (intent == null) {
			return false;
		}
        return intent.getBooleanExtra("from_pns", false);
	}
	
	@Override
    protected void onDestroy() {	
		// Pairs with the registration in onCreate.
		unregisterReceiver(msgReceiver);
        super.onDestroy();
    }
	
	/**
	 * 广播接收器  
	 */
	public class MsgReceiver extends BroadcastReceiver {  
	  
	    @Override  
	    public void onReceive(Context context, Intent intent) {
	    	// MessagePuller sets this extra to 1 on its broadcast Intent, and any other value,
	    	// including the default 0 when the extra is missing, is ignored.
	    	if (1 == intent.getIntExtra("update_push_note_num", 0)) {
	    		NotificationService.Log("Receive msg to update_push_note_num");
	    		GameAssistantHelper.nativeUpdatePushNoteNumber();
	    	}
	    }  
	  
	}

}
