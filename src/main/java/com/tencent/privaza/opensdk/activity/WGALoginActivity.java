/*
 * Shows the login screen and reports the outcome to one static ProtocolListener, which setCallback
 * sets before launch. The qq and wx buttons start a login through LoginManager, send a 201001
 * usage report with the chosen type, and close the screen (the qq path closes only in a test
 * environment). The back and close buttons report a cancelled login and send a 201002 report.
 * Activity results, new intents and permission results are passed on to SdkPlatform, and onDestroy
 * clears the static callback.
 */
package com.tencent.privaza.opensdk.activity;

import resid.LayoutIds;
import resid.ViewIds;
import resid.StringIds;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import privaza.protocol.ReportDataProtocol;

import sdk.privaza.ProtocolListener;
import sdk.privaza.LoginManager;
import sdk.privaza.UserInfo;
import sdk.privaza.SdkPlatform;

import java.util.Properties;

import app.util.MainHandler;
import app.util.SdkUtils;
import app.prefs.CacheStore;
import dialogs.DialogBuilder;

/**
 * 登录界面
 */
public class WGALoginActivity extends Activity {
	/**
	 * Static so it can be set before the activity exists; it is shared by every instance and reset
	 * to null in onDestroy.
	 */
	private static ProtocolListener callback; // 登录回调方法
	/**
	 * These four start as empty strings, but onCreate overwrites them with intent extras, which
	 * are null when an extra is absent.
	 */
	private String permissions = "";
	private String state = "";
	private String codeChallenge = "";
	private String codeChallengeMethod = "";
	/**
	 * 取消登录回调
	 */
	private void cancelLogin() {
		// Builds the cancel result: the listener receives errorCode 2 and action 112 with the
		// fixed PrivaZa channel name and channelId 10000.
		UserInfo user = new UserInfo();
		user.errorCode = 2;
		user.channelName = getResources().getString(StringIds.channel_name_privaza);
		user.channel = "PrivaZa";
		user.channelId = 10000;
		user.action = 112;
		// Without a registered listener, only the callback is skipped; the cancel report below is
		// still sent.
		if(callback != null) {
			callback.onLogin(user, null);
		}
		
		// 上报微游戏SDK使用情况
		Properties properties = new Properties();
		// Event id 201002 with empty properties marks a cancel, while the qq and wx handlers send
		// 201001 with a type property.
		ReportDataProtocol stat = new ReportDataProtocol("201002", properties, "", "");
		stat.send(null);
	}
	
	/**
	 * 设置登录异步回调
	 *
	 * @param callback 回调
	 */
	public static void setCallback(ProtocolListener callback) {
		// Call this before launching; onDestroy resets it to null, so each new login screen needs
		// it set again.
		WGALoginActivity.callback = callback;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SdkPlatform sees the result first, then the screen closes whatever the requestCode or
		// resultCode.
		SdkPlatform.onActivityResult(requestCode, resultCode, data);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// super starts finishing the activity, and cancelLogin runs next in the same call, before
		// onDestroy has cleared the callback.
		super.onBackPressed();
		// 取消登录
		cancelLogin();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Translucent status and navigation bars are requested only on API 19 and above; older
		// devices keep the default bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		setContentView(LayoutIds.privaza_login_layout);
		permissions = getIntent().getStringExtra("PERMISSIONS_KEY");
		state = getIntent().getStringExtra("STATE_KEY");
		codeChallenge = getIntent().getStringExtra("CODECHALLENGE_KEY");
		codeChallengeMethod = getIntent().getStringExtra("CODECHALLENGEMETHOD_KEY");
		
		findViewById(ViewIds.privaza_login_close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				WGALoginActivity.this.finish();
				cancelLogin();
			}
		});
		
		findViewById(ViewIds.privaza_login_qq_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String loginType = "QQ";
				// The three empty strings are passed as given; the login itself goes on inside
				// LoginManager.
				LoginManager.login(loginType, "", "", "");
				// The posted check closes the screen only in a test environment; otherwise it
				// stays open, unlike the wx path, which always finishes.
				MainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (SdkUtils.isTestEnvironment(getApplicationContext())) {
							finish();
						}
					}
				});
				
				// 上报微游戏SDK使用情况
				Properties properties = new Properties();
				properties.put("type", loginType);
				ReportDataProtocol stat = new ReportDataProtocol("201001", properties, "", "");
				stat.send(null);
				// The source label is set only after the login call and the report.
				LoginManager.setLoginSource("登录页面");
			}
		});
		
		findViewById(ViewIds.privaza_login_wx_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Returns early with a toast when the required package is not installed, so no
				// login call or report happens.
				if (!SdkUtils.hasPackage(getApplicationContext(), "com.tencent.mm")) {
					Toast.makeText(getApplicationContext(), getResources().getString(StringIds.no_wechat_tip), Toast.LENGTH_LONG).show();
					return;
				}
				
				String loginType = "WeChat";
				LoginManager.login(loginType, "", "", "");
				// finish is queued on the handler rather than called inline, and the report below
				// is sent within this click.
				MainHandler.getHandler().post(new Runnable() {
					@Override
					public void run() {
						WGALoginActivity.this.finish();
					}
				});
				
				// 上报微游戏SDK使用情况
				Properties properties = new Properties();
				properties.put("type", loginType);
				ReportDataProtocol stat = new ReportDataProtocol("201001", properties, "", "");
				stat.send(null);
				LoginManager.setLoginSource("登录页面");
			}
		});
		
		// When login is enabled, the ok and fail buttons are hidden but keep their layout space,
		// since INVISIBLE is used and not GONE.
		if(LoginManager.isLoginEnabled()){
			findViewById(ViewIds.privaza_login_ok_btn).setVisibility(View.INVISIBLE);
			findViewById(ViewIds.privaza_login_fail_btn).setVisibility(View.INVISIBLE);
		}
		
		// The notice is skipped for logged-in users and once the stored hasShowDialog flag is "1";
		// the flag is written right after the dialog is shown, so it appears only once while the
		// flag persists.
		if(!LoginManager.isLoggedIn() && !"1".equals(CacheStore.getString(this, "hasShowDialog"))) {
			Dialog loginDialog = DialogBuilder.create(WGALoginActivity.this)
					.setMessage("由于《掌上WeGame》APP停运，我们移除了App授权登录方式，您依然可以通过“QQ/微信授权”登录直接进入游戏。\n\n您原有账号下的游戏数据（包含资产）将保持不变（注意QQ与微信账号数据不互通）。")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
						}
					})
					.build();
			// Neither an outside tap nor the back key dismisses it; only the positive button
			// closes it.
			loginDialog.setCanceledOnTouchOutside(false);
			loginDialog.setCancelable(false);
			loginDialog.show();
			CacheStore.putString(this, "hasShowDialog", "1");
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the shared static listener so it is not invoked after this screen is gone.
		callback = null;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		SdkPlatform.onNewIntent(intent);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		SdkPlatform.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
}
