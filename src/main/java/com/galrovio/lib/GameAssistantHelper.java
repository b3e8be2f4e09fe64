/*
 * Acts as a static bridge between native game code and Android: native code calls the public
 * static methods, most of which forward to the listener registered by init, and results or events
 * go back through the declared native methods. The context and listener are process-wide statics,
 * so init must run before any forwarding call, or that call dereferences null. The class also
 * builds the combined device id used for push polling, reads the app version and badge count
 * through the stored context, and starts QR-based login and unlock whose callbacks report to
 * native code.
 */
package com.galrovio.lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import cn.mividor.loginsdk.GytPlatformAdapter;
import cn.mividor.loginsdk.listener.PhoneListener;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.UUID;

public class GameAssistantHelper {

	/**
	 * Implemented by the hosting activity; runOnGLThread lets results be handed to native code on
	 * the renderer thread.
	 */
	public static interface GameAssistantHelperListener {
		public void copy2Clipboard(String text);
		public String pasteFromClipboard();
		public void scanQRCode();
		public String getImei();
		public String getAndroidId();
		public String getPNSId();
		public String getWifiMac();
		public Boolean isStartedByPns();
		public void checkVersionUpdate(String url, String versionFile, boolean bShowNoUpdateTip);
		public void runOnGLThread(Runnable r);
		
	}
	
	/**
	 * Defaults to true, so edit dialogs show until native code turns them off.
	 */
	private static boolean sCanShowEditBoxDialog = true;
	private static Context context = null;
	private static GameAssistantHelperListener sHelperListener = null;
	
	public static void init(Context pContext, GameAssistantHelperListener pHelperListener)
	{
		context = pContext;
		sHelperListener = pHelperListener;
	}
	
	/**
	 * Joins the device id, Android ID and the ro.serialno property, each in its own try so that
	 * one failing source does not drop the others. For example, if the device id lookup throws,
	 * the result is androidId + serial. A null from a lookup is appended as the text "null". It
	 * takes its own context, so it works even when init has not been called.
	 */
	public static String getPNSIdByContext(Context context) 
	{
		String pnsId = "";
		
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);   
			String deviceId = tm.getDeviceId();
			pnsId += deviceId;
		}catch (Exception e) {
		}
		
		try {
			String  androidId = Settings.Secure.getString(context.getContentResolver(),
                 Settings.Secure.ANDROID_ID); 
			pnsId += androidId;
		}catch (Exception e) {
		}

		try {
			// SystemProperties is not public API, so it is reached by reflection; the two-argument
			// get returns the given empty default when the property is absent.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get;
			get = c.getMethod("get", String.class , String.class);
			String sn = (String) get.invoke(c, "ro.serialno", "");
			pnsId += sn;
		} catch (Exception e) {
		}

		return pnsId;
	}
	
	public static  boolean canShowEditBoxDialog() {
		return sCanShowEditBoxDialog;
	}
	
	public static  void setCanShowEditBoxDialog(boolean bCanShow) {
		sCanShowEditBoxDialog = bCanShow;
	}
	
	/**
	 * Private, yet native code can still call it, since JNI ignores Java access modifiers.
	 */
	private static  void scanQRCode() {
		sHelperListener.scanQRCode();
	}
	
	private static native void nativeSetScanQRCodeResult(byte[] codeResultUTF8);
	/**
	 * Encodes the text to UTF-8 on the caller's thread, then posts the native call to the GL
	 * thread so native code receives it on its renderer thread.
	 */
	public static void setScanQRCodeResult(String codeResult) {
		try {
			final byte[] bytesUTF8 = codeResult.getBytes("UTF8");
			sHelperListener.runOnGLThread(new Runnable() {
	            @Override
	            public void run() {
	            	nativeSetScanQRCodeResult(bytesUTF8);
	            }
	        });
		}catch (UnsupportedEncodingException e) {	
		}
	}

	public static  String getImei() {
		return sHelperListener.getImei();
	}
	
	public static  String getAndroidId() {
		return sHelperListener.getAndroidId();
	}
	
	/**
	 * Uses the one-argument get, which returns an empty string for a missing property, so null
	 * comes back only when reflection itself fails.
	 */
	public static String getSerialNo()
	{
		String serialNumber = null;
		try
		{
			Class<?> c =Class.forName("android.os.SystemProperties");
			Method get =c.getMethod("get", String.class);
			serialNumber = (String)get.invoke(c, "ro.serialno");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return serialNumber;
	}
	
	/**
	 * Returns a new random value on every call and keeps nothing, so a caller that needs a stable
	 * id must store it.
	 */
	public static String getUuid()
	{
	     UUID uuid = UUID.randomUUID();
	     return uuid.toString();
	}
	
	public static  Boolean isStartedByPns() {
		return sHelperListener.isStartedByPns();
	}
	
	public static String getPNSId() {
		return sHelperListener.getPNSId();
	}
	
	public static  String getPackageName() {
		return context.getPackageName();
	}
	
	public static  void checkVersionUpdate(String url, String versionFile, boolean bShowNoUpdateTip) {
		sHelperListener.checkVersionUpdate(url, versionFile, bShowNoUpdateTip);
	}
	
	public static  String getVersionName() {
		String versionName;
		try {
			// Looks up this package's own info; if it throws NameNotFoundException, the method
			// falls back to an empty string.
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "";
			e.printStackTrace();
		}
		return versionName;
	}
	
	public static  void copy2Clipboard(String text) {
		sHelperListener.copy2Clipboard(text);
	}
	
	public static  String pasteFromClipboard() {
		return sHelperListener.pasteFromClipboard();
	}
	
	public static  void setBadgeCount(int count) 
	{
		// Relies on the context stored by init.
		BadgeUtil.setBadgeCount(context, count);
	}
	
	public static  void resetBadgeCount() 
	{
		BadgeUtil.resetBadgeCount(context);
	}
	
	public static String getWifiMac() {
		return sHelperListener.getWifiMac();
	}

	/**
	 * Passes the scanned QR text to the login adapter with the authLogin action, and whichever
	 * callback fires sends its message and a success flag to native code through
	 * nativeGyLoginResult. The adapter decides which thread runs the callback, and the result is
	 * not posted to the GL thread.
	 */
	public static void gyLogin(String pQrCode) {
		// get GytPlatformAdapter
		GytPlatformAdapter mGytPlatformAdapter = GytPlatformAdapter.getInstance();
		// login with the QR code, result is passed back to native code
	    mGytPlatformAdapter.loginGytApp(context,"YOUR_APP_ID",
	    		"YOUR_APP_KEY",
				pQrCode,
	    		"authLogin",
	            new PhoneListener<String>() {
	                @Override
	                public void onSuccess(String message) {
	                	nativeGyLoginResult(message, true);
	                }

	                @Override
	                public void onFail(String message) {
	                	nativeGyLoginResult(message, false);
	                }
	            });
	}

	/**
	 * Makes the same adapter call as gyLogin but with the accountUnlock action, and reports
	 * through nativeGyUnlockResult.
	 */
	public static void gyUnlock(String pQrCode) {
		// get GytPlatformAdapter
		GytPlatformAdapter mGytPlatformAdapter = GytPlatformAdapter.getInstance();
		// unlock the account with the QR code, result is passed back to native code
	    mGytPlatformAdapter.loginGytApp(context,"YOUR_APP_ID",
	    		"YOUR_APP_KEY",
				pQrCode,
	            "accountUnlock",
	            new PhoneListener<String>() {
	                @Override
	                public void onSuccess(String message) {
	                	nativeGyUnlockResult(message, true);
	                }

	                @Override
	                public void onFail(String message) {
	                	nativeGyUnlockResult(message, false);
	                }
	            });
	}
	
	/**
	 * Implemented in the native game library that the activity loads.
	 */
	public static native void nativeGyLoginResult(String message, boolean bSuccess);
	public static native void nativeGyUnlockResult(String message, boolean bSuccess);
	/**
	 * Called by the activity's receiver each time the poller broadcasts that notes arrived.
	 */
	public static native void nativeUpdatePushNoteNumber();
}
