/*
 * Shows a web page inside a WebPage view and lets the page call back into the app. launch or
 * launchWithUserAgent stores the static result callback and starts the activity with URL_KEY and
 * UA_KEY extras. onCreate builds the page view, sets up an EventDispatcher, then configures the
 * WebView in setupWebView, which adds a JsBridge named WGWebJSCore. Page events arrive in
 * dispatchEvent, are checked against the host of the launch URL and handed to the dispatcher. On
 * destroy, the stored callback receives a close result and is cleared.
 */
package com.tencent.privaza.opensdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import sdk.privaza.ResultCallback;
import sdk.privaza.BaseInfo;
import sdk.privaza.SdkPlatform;

import web.WebPage;

import app.bridge.JsInvoker;
import event.EventDispatcher;
import app.parcel.ParcelableTriple;
import app.webjs.JsBridge;

import app.util.Logger;

/**
 * 地址跳转页面
 */
public class WGAWebActivity extends Activity implements JsInvoker {
	/**
	 * Static so launch can set it before the activity exists; it holds one callback, so a later
	 * launch replaces an earlier one.
	 */
	private static ResultCallback resultCallback = null;        // 回调
	private WebPage pageView;                                   // 自定义页面View接口
	private WebView webView;                                    // WebView
	/**
	 * Updated only by weSDKJSCallBack events, and holds the id of the latest one.
	 */
	private String callbackId = "";                             // JS接口调用时候的回调id
	/**
	 * Empty or null keeps the WebView's default user agent; see the check near the end of
	 * setupWebView.
	 */
	private String userAgent = "";                              // 自定义UA标识
	private EventDispatcher eventDispatcher = null;             // 事件分发
	
	/**
	 * 配置WebView
	 */
	private void setupWebView() {
		// Setup is skipped when WebPage.create gave no view or the view has no WebView; webView
		// then stays null and dispatchEvent ignores every event.
		if (pageView == null) {
			return;
		}
		// 从自定义View中获得WebView
		webView = pageView.getWebView();
		if (webView == null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote WebView debugging is turned on only for debuggable builds on API 19 and
			// above.
			if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
			
			@Override
			public View getVideoLoadingProgressView() {
				View view = super.getVideoLoadingProgressView();
				// Falls back to an empty full-size FrameLayout when the default view is null.
				if (view == null) {
					view = new FrameLayout(WGAWebActivity.this);
					view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				return view;
			}
			
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				return super.onConsoleMessage(consoleMessage);
			}
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
			
			@Override
			public void onReceivedTitle(WebView view, String title) {
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				Logger.warn("WGAWebActivity", "shouldOverrideUrlLoading request = " + request);
				// On API 21 and above, the request form goes to the string overload so both forms
				// follow one URL rule.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request != null && request.getUrl() != null) {
					return this.shouldOverrideUrlLoading(view, request.getUrl().toString());
				} else {
					return super.shouldOverrideUrlLoading(view, request);
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.warn("WGAWebActivity", "shouldOverrideUrlLoading url = " + url);
				Uri uri = Uri.parse(url);
				// http and https URLs load in the WebView; any other scheme is handed to the
				// system as an ACTION_VIEW intent, and true is returned so the WebView does not
				// try to load it.
				if (TextUtils.equals("https", uri.getScheme()) || TextUtils.equals("http", uri.getScheme())) {
					return super.shouldOverrideUrlLoading(view, url);
				}
				
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// When no activity can handle the URI, startActivity throws
					// ActivityNotFoundException, so the user sees the toast instead.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				} catch (Exception e) {
					Logger.warn("WGAWebActivity", "shouldOverrideUrlLoading fail " + e);
					Toast.makeText(getApplicationContext(), "请先安装应用", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, final String url) {
				Logger.warn("WGAWebActivity", "onPageFinished url = " + url);
				super.onPageFinished(view, url);
				
				// Copies the document title into the page view's title widget when there is one.
				if (pageView != null && pageView.getTitle() != null) {
					pageView.getTitle().setText(view.getTitle());
				}
				// onPageLoaded and then onPageReady are called, in this order, after each finished
				// load.
				pageView.onPageLoaded();
				pageView.onPageReady();
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Logger.warn("WGAWebActivity", "onPageStarted url = " + url);
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Logger.warn("WGAWebActivity", "onReceivedError failingUrl = " + failingUrl + " description = " + description);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Logger.info("WGAWebActivity", "onDownloadStart url = " + url + " userAgent = " + userAgent + " contentDisposition = " + contentDisposition + " mimetype = " + mimetype + " contentLength = " + contentLength);
				// Downloads are not handled inside the WebView: the URL opens through a browsable
				// ACTION_VIEW intent, and a missing handler is only logged.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				Uri content_url = Uri.parse(url);
				intent.setData(content_url);
				try {
					startActivity(intent);
				} catch (Exception e) {
					Logger.warn("WGAWebActivity", "" + e);
				}
			}
		});
		
		// Removes any interfaces registered under these three names before this method adds its
		// own bridge at the end.
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");
		
		WebSettings webSettings = webView.getSettings();
		
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setSupportZoom(true);
		
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportMultipleWindows(false);
		
		webSettings.setDisplayZoomControls(false);
		
		webSettings.setLoadWithOverviewMode(true);
		
		webSettings.setAppCacheEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setGeolocationEnabled(true);
		// Long.MAX_VALUE leaves the app cache with no practical size limit.
		webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
		// getDir creates each private directory on demand, so the app cache, databases and
		// geolocation data each get their own path.
		webSettings.setAppCachePath(getDir("appcache", Context.MODE_PRIVATE).getPath());
		webSettings.setDatabasePath(getDir("databases", Context.MODE_PRIVATE).getPath());
		webSettings.setGeolocationDatabasePath(getDir("geolocation", Context.MODE_PRIVATE).getPath());
		
		webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		// TextUtils.isEmpty is true for both null and "", so launch, which passes "", keeps the
		// default agent.
		if (!TextUtils.isEmpty(userAgent)) {
			webSettings.setUserAgentString(userAgent);
		}
		// The third-party cookie setting exists only from API 21, so older devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		
		// 注入JS_CORE代码
		webView.addJavascriptInterface(new JsBridge(this), "WGWebJSCore");
	}
	
	/**
	 * 启动Activity
	 *
	 * @param url      url
	 * @param callback 回调
	 */
	public static void launch(String url, ResultCallback callback) {
		// Same as launchWithUserAgent with an empty agent, which keeps the WebView default.
		launchWithUserAgent(url, "", callback);
	}
	
	/**
	 * 启动Activity
	 *
	 * @param url       url
	 * @param userAgent UA标识
	 * @param callback  回调
	 */
	public static void launchWithUserAgent(String url, String userAgent, ResultCallback callback) {
		// Stored in the static field because the intent does not carry it; onDestroy reports to it
		// and then clears it.
		resultCallback = callback;
		Intent intent = new Intent(SdkPlatform.getContext(), WGAWebActivity.class);
		// NEW_TASK lets startActivity work when the SdkPlatform context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("URL_KEY", url);
		intent.putExtra("UA_KEY", userAgent);
		SdkPlatform.getContext().startActivity(intent);
	}
	
	@Override
	public String invokeSync(String event, String params) {
		// Synchronous calls from the page always get an empty string back.
		return "";
	}
	
	// web 异步请求sdk处理function
	@Override
	public void dispatchEvent(String event, String params, String callbackId) {
		Logger.warn("WGAWebActivity", "event = " + event + " params = " + params + " callbackId = " + callbackId);
		// 只处理与打开的地址同一主机的页面发来的事件
		if (webView == null || !TextUtils.equals(Uri.parse("" + webView.getUrl()).getHost(), Uri.parse("" + getIntent().getStringExtra("URL_KEY")).getHost())) {
			return;
		}
		// Only weSDKJSCallBack updates the stored id; every event still carries its own id inside
		// the triple.
		if (TextUtils.equals(event, "weSDKJSCallBack")) {
			this.callbackId = callbackId;
		}
		
		// Any exception during dispatch is logged and swallowed, so it does not reach the bridge
		// call.
		try {
			ParcelableTriple triple = new ParcelableTriple(event, params, callbackId);
			eventDispatcher.dispatch(triple, this);
		} catch (Exception e) {
			Logger.warn("WGAWebActivity", "dispatchEvent fail " + e);
		}
	}
	
	@Override
	public void publishEvent(String event, String params, String callbackId) {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String url = getIntent().getStringExtra("URL_KEY");
		userAgent = getIntent().getStringExtra("UA_KEY");
		pageView = WebPage.create(this, url, null, null);
		
		// Created and set up before setupWebView adds the bridge, so the dispatcher is ready
		// before the page can send events.
		eventDispatcher = new EventDispatcher(this);
		
		eventDispatcher.init();
		
		setupWebView();
		
		// Both the exit and the share buttons just close the page, and both are wired only when an
		// exit button exists.
		if (pageView != null && pageView.getExitButton() != null) {
			pageView.getExitButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
			
			pageView.getShareButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Whenever the activity is destroyed with a callback set, the callback receives errorCode
		// 0, action 411 and the message "close webview". The callback is then cleared, so it fires
		// at most once per launch.
		if (resultCallback != null) {
			BaseInfo redirectInfo = new BaseInfo();
			redirectInfo.errorCode = 0;
			redirectInfo.action = 411;
			redirectInfo.errorMessage = "close webview";
			resultCallback.onBaseRet(redirectInfo);
		}
		resultCallback = null;
	}
}
