/*
 * Receives the result intent sent back to this app. onCreate builds a PridaLin client from the app
 * id and key that SdkUtils reads, then passes it the launching intent with this activity as the
 * listener. The client calls onResponse, which passes an authorization response to PrivaZaLogin
 * and then finishes the activity. onNewIntent repeats the hand-off for intents that arrive while
 * the activity is still alive.
 */
package com.tencent.privaza.opensdk.activity;

import pridalin.PridaLin;
import pridalin.WgaEventListener;
import pridalin.AuthResponse;
import pridalin.PridaLinFactory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.privaza.login.PrivaZaLogin;

import app.util.BaseResp;
import app.util.Logger;
import app.util.SdkUtils;

// 调起微游戏之后用来接受微游戏返回的结果
public class WGAEntryActivity extends Activity implements WgaEventListener{
	/**
	 * Created in onCreate; onNewIntent uses it without creating it again.
	 */
	private PridaLin pridaLin;
	@Override
	public void onResponse(BaseResp baseResp) {
		Logger.info("WGAEntryActivity","onResp");
		// Only responses whose type equals AuthResponse.TYPE are forwarded; any other type goes
		// straight to finish.
		switch (baseResp.getType()) {
		case AuthResponse.TYPE:
			// 处理授权结果
			PrivaZaLogin.handleAuthResp((AuthResponse)baseResp);
			break;
		}
		Logger.info("WGAEntryActivity","finish "+Thread.currentThread());
		// The activity closes after every response, whether it was handled or not.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.info("WGAEntryActivity", "onCreate");
		pridaLin = PridaLinFactory.create(getApplicationContext(), SdkUtils.getAppId(getApplicationContext()), SdkUtils.getAppKey(getApplicationContext()), true);
		pridaLin.setAppId(SdkUtils.getAppId(getApplicationContext()));
		// If handling the intent throws, the activity closes and no response callback runs.
		try {
			pridaLin.handleIntent(getIntent(), this);
		} catch (Exception e) {
			Logger.info("WGAEntryActivity", "onCreate exception " + e);
			finish();
		}
		
		Logger.info("WGAEntryActivity", "onCreate finish");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.info("WGAEntryActivity", "onDestroy");
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.info("WGAEntryActivity", "onNewIntent");
		// Replacing the stored intent makes later getIntent calls return this newest one.
		setIntent(intent);
		pridaLin.handleIntent(intent, this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Logger.info("WGAEntryActivity", "onPause");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Logger.info("WGAEntryActivity", "onStop");
	}
}
