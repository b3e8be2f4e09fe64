/*
 * Runs QQ and WeChat logins on the app's own, then keeps the resulting session alive with timed
 * refreshes. A platform SDK callback hands its token or code to the login_proxy request, and
 * onLoginSuccess turns that reply into a ThirdPartyLoginResult. It then fetches the profile and
 * calls loginSuccessFinish, which caches the session in CacheStore, notifies the listener on the
 * main thread and starts the two refresh timers. The host must forward onActivityResult (QQ) and
 * onNewIntent (WeChat), or no result ever arrives. All state is static and shared: the QQ
 * instance, the refresh spans, the in-flight flags and the cancellable refresh callbacks.
 */
package app.nativelogin;

import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppContext;
import app.util.Logger;
import app.util.MainHandler;
import app.util.SdkUtils;
import protocol.LoginProxyProtocol;
import protocol.RefreshATProtocol;
import protocol.RefreshCTProtocol;
import protocol.WXProfileProtocol;
import wechat.WXAuth;
import app.auth.ProtocolCallback;
import app.auth.RefreshCallback;
import app.prefs.CacheStore;
import qqsdk.Tencent;
import qqsdk.UiError;
import qqsdk.UiListener;
import qqconnect.QQUserInfoProtocol;
import qqauth.QQToken;

/**
 * 原生SDK独立模式登录
 * 1.内部包装了QQ、微信的登录
 * 2.登录后定时刷新access token和大票据
 */
public abstract class NativeLogin 
{
    /**
     * Created on the first loginQQ call and reused after that; it stays null while only WeChat has
     * been used, so every reader checks it first.
     */
    private static Tencent qqApi;

    /**
     * Refresh interval in seconds, turned into milliseconds only when posting; it stays 0 until a
     * login or refresh reply passes through setRefreshATSpan.
     */
    private static long atRefreshSpan;
    /**
     * Same as atRefreshSpan, but for the big ticket, and set through setRefreshCTSpan.
     */
    private static long ctRefreshSpan;

    /**
     * True from sending an access-token refresh until either callback runs; while it is set,
     * refreshTicket skips its round.
     */
    private static boolean isRefreshingAT;
    /**
     * Read from outside through isRefreshingCT(); it is cleared in both callbacks of the ticket
     * refresh.
     */
    private static volatile boolean isRefreshingCT;

    /**
     * The most recent refresh callbacks are kept so stopAutoRefresh can cancel them; a cancelled
     * callback drops its reply in onSuccess.
     */
    private static RefreshCallback ctRefreshCallback;
    private static RefreshCallback atRefreshCallback;

    /**
     * There is a single receiver, and setting a new one replaces the old one. It is read only when
     * a posted runnable runs, so if it is null then, the result is dropped.
     */
    private static LoginListener loginListener;

    public static void setLoginListener(LoginListener listener)
    {
    	NativeLogin.loginListener = listener;
    }
    
    /**
     * Given to qqApi.login and to Tencent.onActivityResultData; it turns each SDK outcome into
     * either a failure result or the login_proxy exchange.
     */
    private static UiListener qqListener = new UiListener() 
    {
        @Override
        public void onCancel()
        {
        	Logger.warn("NativeLogin", "qq listener onCancel");
        	// Cancel is reported as code 2, the same code wxLoginFail produces for a WeChat
        	// cancel.
        	loginQQFail(2, "用户取消登录");
        }

        @Override
        public void onError(UiError uiError) 
        { 
        	Logger.warn("NativeLogin", "qq listener onError " + (uiError != null? (uiError.errorMessage + " " + uiError.errorDetail) : ""));
        	// A nonzero SDK error code is passed on as it is; a null error or code 0 falls through
        	// to the generic -1.
        	if (uiError != null && uiError.errorCode != 0)
        	{
        		loginQQFail(uiError.errorCode, uiError.errorMessage);
        		return;
        	}
        	loginQQFail(-1, "QQ登录内部错误");
        }
        
        @Override
        public void onComplete(final Object response) 
        {
        	Logger.info("NativeLogin", "qq listener onComplete");
        	// Any response that is not a JSONObject counts as an internal error, so the cast below
        	// is safe.
        	if (!(response instanceof JSONObject))
        	{
        		Logger.warn("NativeLogin", "qq listener onComplete not json");
        		loginQQFail(-1, "QQ登录内部错误");
        		return;
        	}
        	final JSONObject json = (JSONObject) response;
        	// A missing ret defaults to -1 and takes the failure branch.
        	int ret = json.optInt("ret", -1);
        	if (ret == 0)
        	{
        		Logger.info("NativeLogin", "qq listener onComplete SUCCESS");
        		// Token and openid are stored in qqApi so that getQQToken in onLoginSuccess can
        		// later request the QQ profile.
        		qqApi.setAccessToken(json.optString("access_token"), 
        				json.optString("expires_in"));
        		qqApi.setOpenId(json.optString("openid"));
                
                // 拿到QQ的登录信息后，去请求login_proxy接口
                LoginProxyProtocol loginProto = new LoginProxyProtocol(SdkUtils.getAppId(ActivityHolder.getContext()), 
                		SdkUtils.getAppKey(ActivityHolder.getContext()), 0, 2, 
                		json.optString("openid"), json.optString("access_token"));
                // The constructor's fourth argument, 2, is the same value later stored as the QQ
                // platform. The credentials sent are the QQ openid and access token.
                loginProto.send(new ProtocolCallback() 
                {
                	@Override
                	public void onSuccess(final JSONObject object)
                	{
                		Logger.info("NativeLogin", "NativeLoginProtocol onSuccess");
                		// The reply is checked in three steps: null, no code, nonzero code; each
                		// one ends in a QQ failure.
                		if (object == null) 
                        {
                            loginQQFail(-1, "登录接口异常");
                            return;
                        }
                		if (!object.has("code")) 
                        {
                            loginQQFail(-1, "登录接口异常");
                            return;
                        }
                        if (object.optInt("code") != 0) 
                        { 
                        	loginQQFail(object.optInt("code"), object.optString("error_description"));
                            return;
                        }
                        // This uses the proxy's own token and openid. Login goes on whatever the
                        // outcome: on success the channel is added as channel_result, on failure
                        // it is left out, and onLoginSuccess then falls back to the default
                        // channel.
                        SdkUtils.fetchRegChannel(object.optString("access_token"), object.optString("openid"), new ProtocolCallback()
						{
							@Override
							public void onSuccess(JSONObject channelObject)
							{
								String channel = SdkUtils.getLastMonthChannel(channelObject);
								try {
									// JSONObject.put declares JSONException; if it throws,
									// channel_result is simply absent and the fallback applies.
									object.put("channel_result", channel);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// The raw QQ SDK reply, turned into a string, becomes
								// originResponse.
								onLoginSuccess(object, "QQ", 2, "" + json);
							}
							@Override
							public void onFail(int errCode, String errMsg)
							{
								Logger.warn("NativeLogin", "getRegChannelJson onFail errCode = " + errCode + " errMsg = " + errMsg);
								onLoginSuccess(object, "QQ", 2, "" + json);
							}
						});
                	}
                	@Override
                	public void onFail(int errCode, String errMsg)
                	{
                		Logger.info("NativeLogin", "LoginProxyProtocol onFail errCode = " + errCode + " errMsg = " + errMsg);
                		// The transport error code is kept, and its message is prefixed before
                		// being passed on.
                		loginQQFail(errCode, "login_proxy接口访问失败：" + errMsg);
                	}
                });
        	}
        	else
        	{
        		// QQ返回错误信息
        		Logger.warn("NativeLogin", "qq listener onComplete not SUCCESS");
        		// QQ's own nonzero ret becomes the error code, and its msg is appended to the
        		// text.
        		loginQQFail(ret, "QQ登录内部错误：" + json.optString("msg"));
        	}
        }
    };


    /**
     * Driven by onNewIntent through WXAuth.handleIntent; code is the WeChat authorization code.
     */
    private static WXAuth.AuthListener wxListener = new WXAuth.AuthListener()
    {
        @Override
        public void onAuth(int errCode, String errStr, final String code)
        {
        	Logger.info("NativeLogin", "wx listener onAuth errCode = " + errCode);
        	// The WeChat error code is passed on; wxLoginFail maps -2 to the shared cancel code 2.
        	if (errCode != 0)
        	{
        		wxLoginFail(errCode, errStr);
        		return;
        	}
        	// 拿到微信的code后，去请求login_proxy接口
        	LoginProxyProtocol loginProto = new LoginProxyProtocol(SdkUtils.getAppId(ActivityHolder.getContext()), 
        			SdkUtils.getAppKey(ActivityHolder.getContext()), 0, 1, "", code);
        	// The fourth argument is 1, the value stored as the WeChat platform; the openid is
        	// empty and the auth code is the credential.
        	loginProto.send(new ProtocolCallback() 
        	{
        		@Override
        		public void onSuccess(JSONObject object)
        		{
        			// Null and missing-code replies are treated as the same malformed-response
        			// failure.
        			if (object == null || !object.has("code")) 
        			{
        				wxLoginFail(-1, "登录接口异常");
        				return;
        			}
        			if (object.optInt("code") != 0) 
        			{
        				wxLoginFail(object.optInt("code"), object.optString("error_description"));
        				return;
        			}
        			// For WeChat, originResponse is the auth code itself rather than a JSON
        			// string.
        			onLoginSuccess(object, "WeChat", 1, code);
        		}
        		@Override
        		public void onFail(int errCode, String errMsg)
        		{
        			wxLoginFail(errCode, "login_proxy接口访问失败：" + errMsg);
        		}
        	});
        }
    };

    /**
     * Must be called from the host activity's onActivityResult; only REQUEST_LOGIN results reach
     * qqListener, and all other request codes are ignored.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // QQ登录的请求码
        if (requestCode == Tencent.REQUEST_LOGIN)
        { 
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        }
    }

    /**
     * Every new intent the host receives is handed to WXAuth.handleIntent together with
     * wxListener.
     */
    public static void onNewIntent(Intent intent)
    {
        // 微信登录的回包
        WXAuth.handleIntent(intent, wxListener);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    }

    /**
     * 微信登录
     */
    public static void loginWx(String permissions)
    {
    	Logger.info("NativeLogin", "loginWx permissions = " + permissions);
        // An empty or null scope falls back to the default one.
        if (TextUtils.isEmpty(permissions))
        {
            permissions = "snsapi_userinfo";
        }
        
        // Without the package installed, it fails at once with -1 and the localized message, and
        // no SDK call is made.
        if (!SdkUtils.hasPackage(ActivityHolder.getContext(), "com.tencent.mm"))
        {
        	Logger.warn("NativeLogin", "loginWx wx not install");
        	wxLoginFail(-1, ActivityHolder.getContext().getResources().getString(StringRes.wxNotInstalledMsgRes));
        	return;
        }
        
        // The answer comes back asynchronously, through onNewIntent and then wxListener.
        WXAuth.login(permissions);
    }

    /**
     * QQ登录
     */
    public static void loginQQ(String permissions)
    {
    	Logger.info("NativeLogin", "loginQQ permissions = " + permissions);
        // An empty or null scope falls back to the default QQ scope.
        if (TextUtils.isEmpty(permissions))
        {
            permissions = "get_simple_userinfo";
        }
        
        // The previous session is cleared and its timers are stopped before the attempt, so a
        // failed QQ login leaves no cached session behind.
        clearLoginResult();
        stopAutoRefresh();

        // The permission flag is set before createInstance, and the instance is made only once.
        if (qqApi == null)
        {
            Tencent.setIsPermissionGranted(true);
            qqApi = Tencent.createInstance(SdkUtils.getQqAppId(ActivityHolder.getContext()), ActivityHolder.getContext());
        }

        // The SDK needs a foreground activity to show its UI; without one the login fails with -1.
        if (ActivityHolder.getCurActivity() == null)
        {
        	Logger.warn("NativeLogin", "loginQQ sCurActivity == null");
        	loginQQFail(-1, "APP不在前台展示");
        	return;
        }
        // The result arrives through onActivityResult and then qqListener.
        qqApi.login(ActivityHolder.getCurActivity(), permissions, qqListener);
    }

    /**
     * Builds the result from the login_proxy reply o and then fetches the profile for the
     * platform. loginSuccessFinish is called from inside those callbacks, so profile fields are
     * final before the result is saved and announced. ret and o are final because the callbacks
     * use them.
     */
    private static void onLoginSuccess(final JSONObject o, String loginType, int platform, final String originResponse)
    {
    	Logger.info("NativeLogin", "loginSuccess");
    	
        String channel = o.optString("channel_result");
        // When no channel_result is present (the WeChat path does not add one), the app's default
        // channel is used.
        if (TextUtils.isEmpty(channel))
        {
        	channel = SdkUtils.getChannel(AppContext.appContext);
        }

        final ThirdPartyLoginResult ret = new ThirdPartyLoginResult();
        ret.regChannel = channel;
        ret.action = 112;
        ret.errorCode = 0;
        ret.errorMessage = "success";
        // The server's code and description replace the success defaults; callers have already
        // checked that code is 0.
        if (o.has("code"))
        {
        	ret.errorCode = o.optInt("code");
        }
        if (o.has("error_description"))
        {
        	ret.errorMessage = o.optString("error_description");
        }
        ret.platformName = loginType;
        ret.platform = platform;
        
        ret.openId = o.optString("openid");
        ret.accessToken = o.optString("access_token");
        ret.railId = o.optString("pc_rail_id");
        // railId falls back to openId when pc_rail_id is absent or empty.
        if (TextUtils.isEmpty(ret.railId)) ret.railId = ret.openId;
        // at_expires is a lifetime in seconds. One second is taken off as a margin, and the result
        // becomes an absolute epoch time in seconds. For example, at_expires 7200 at a current
        // time of 1,000,000,000 ms gives (7199000 + 1000000000) / 1000 = 1,007,199. A missing
        // at_expires gives the current time minus one second.
        long expires = (o.optLong("at_expires") - 1) * 1000 + System.currentTimeMillis();
        ret.accessTokenExpire = expires / 1000;
        
        ret.isNewUser = o.optInt("is_new_user");
        
        ret.nickName = o.optString("nick_name");
        ret.gender = o.optInt("gender");
        ret.extraInfo = "";
        ret.avatarUrl = o.optString("avatar_url");

        // 标准Agent
        ret.agent = SdkUtils.buildAgent(loginType + "_m", channel, ret.railId);

        ret.pfKey = "pfKey";
        ret.pfKeyEnabled = false;
        ret.railGameId = o.optString("rail_game_id");
        ret.loginAccountType = o.optString("login_account_type");
        ret.originResponse = originResponse;
        
        // 保存渠道传过来的大票据
        final String ct = o.optString("ct");
        o.optLong("expires");
        // The spans are read here so the timers started in loginSuccessFinish use the server's
        // values; a missing value or one of 0 or less gets the default.
        long refresh_ct_span = o.optLong("refresh_ct_span");
        long refresh_at_span = o.optLong("refresh_at_span");
        setRefreshCTSpan(refresh_ct_span);
        setRefreshATSpan(refresh_at_span);

        // The QQ profile needs the token stored in qqApi in qqListener; if no profile branch
        // matches, loginSuccessFinish is not reached.
        if (platform == 2 && qqApi != null)
        {
            QQToken qqToken = qqApi.getQQToken();
            Logger.info("NativeLogin", "getQQUserInfo");
            QQUserInfoProtocol qqUserInfoProto = new QQUserInfoProtocol(ActivityHolder.getContext(), qqToken);
            qqUserInfoProto.requestUserInfo(new UiListener()
            {
				@Override
				public void onComplete(Object response) 
				{
					Logger.info("NativeLogin", "qq getUserInfo onComplete " + response);
					// A reply that is not JSON keeps the nickname, avatar and gender from the
					// proxy reply.
					if (!(response instanceof JSONObject))
					{
						loginSuccessFinish(ret, ct, o);
						return;
					}
					
					final JSONObject jo = (JSONObject)response;
					// Only ret 0 overrides the profile; the two gender strings map to 1 and 2, and
					// any other value gives 0.
					if (jo.optInt("ret") == 0)
					{
						ret.nickName = jo.optString("nickname");
						ret.avatarUrl = jo.optString("figureurl_qq_2");
						String sex = jo.optString("gender");											
						ret.gender = TextUtils.equals("男", sex)? 1 : TextUtils.equals("女", sex)? 2 : 0;
					}
					loginSuccessFinish(ret, ct, o);
				}
				@Override
				public void onError(UiError error)
				{
					// The profile is optional: errors and cancels still finish the login with the
					// proxy values.
					Logger.warn("NativeLogin", "qq getUserInfo onError " + error);
					loginSuccessFinish(ret, ct, o);
				}
				@Override
				public void onCancel()
				{
					Logger.warn("NativeLogin", "qq getUserInfo cancle");
					loginSuccessFinish(ret, ct, o);
				}
			});
        }
        else if (platform == 1)
        {
        	// Asks for the WeChat profile using the access token just returned by login_proxy.
        	WXProfileProtocol proto = new WXProfileProtocol(SdkUtils.getAppId(ActivityHolder.getContext()), 
        			SdkUtils.getAppKey(ActivityHolder.getContext()), ret.accessToken);
        	proto.send(new ProtocolCallback()
			{
				@Override
				public void onSuccess(JSONObject object)
				{
					Logger.info("NativeLogin", "WXProfileProtocol onSuccess jsonObject = " + object);
					// A null reply, or one whose error field equals "error", keeps the proxy
					// values.
					if (object != null && !TextUtils.equals("error", object.optString("error")))
					{
						ret.nickName = object.optString("nick_name");
						ret.avatarUrl = object.optString("avatar_url");
    		        	ret.gender = object.optInt("gender");
					}
					loginSuccessFinish(ret, ct, o);
				}
				@Override
				public void onFail(int errCode, String errMsg)
				{
					Logger.warn("NativeLogin", "WXProfileProtocol onFail errCode = " + errCode + " errMsg = " + errMsg);
					loginSuccessFinish(ret, ct, o);
				}
			});
        }
    }
    
    /**
     * The result is saved before the listener is notified, so getLoginResult already returns the
     * new session when the posted callback runs. Timers are stopped before they are restarted,
     * because each start posts another pending runnable.
     */
    private static void loginSuccessFinish(final ThirdPartyLoginResult ret, String ct, JSONObject origin)
    {
    	Logger.info("NativeLogin", "loginSuccessFinish");
    	// Nothing is stored if ct or openId is empty; the refresh timers still start, but each
    	// round returns early.
    	saveLoginResult(ret, ct);
    	notifyLoginResult(ret, origin);
        
    	stopAutoRefresh();
    	startAutoRefreshAT();
    	startAutoRefreshCT();
    }
    
    /**
     * Announces a WeChat failure with action 112 and platform 1; the cache and the timers are left
     * unchanged.
     */
    private static void wxLoginFail(int errCode, String errMsg)
    {
    	Logger.info("NativeLogin", "wxLoginFail errorCode = " + errCode + " errMsg = " + errMsg);
    	ThirdPartyLoginResult ret = new ThirdPartyLoginResult();
    	ret.action = 112;
        ret.errorCode = errCode;
        // 微信的用户取消码转换为取消
        if (errCode == -2) ret.errorCode = 2;
        ret.errorMessage = errMsg;
        ret.platformName = "WeChat";
        ret.platform = 1;
    	notifyLoginResult(ret, null);
    }
    
    /**
     * Announces a QQ failure with action 112 and platform 2; origin is null for every failure.
     */
    private static void loginQQFail(int errCode, String errMsg)
    {
    	Logger.info("NativeLogin", "qqLoginFail errorCode = " + errCode + " errMsg = " + errMsg);
    	ThirdPartyLoginResult ret = new ThirdPartyLoginResult();
    	ret.action = 112;
        ret.errorCode = errCode;
        ret.errorMessage = errMsg;
        ret.platformName = "QQ";
        ret.platform = 2;
    	notifyLoginResult(ret, null);
    }
    
    private static void notifyLoginResult(final ThirdPartyLoginResult result, final JSONObject origin)
    {
    	// Posting through MainHandler runs the listener on the main thread, whichever thread the
    	// SDK or network callback used.
    	MainHandler.post(new Runnable() 
    	{
			@Override
			public void run()
			{
				if (loginListener != null)
				{
					loginListener.onLoginResult(result, origin);
				}
			}
    	});
    }
    
    /**
     * Used for notices that are not login results: logout (117), and token updates or session
     * timeout (119).
     */
    private static void notifyResult(final BaseResult result)
    {
    	MainHandler.post(new Runnable() 
    	{
			@Override
			public void run() 
			{
				if (loginListener != null)
				{
					loginListener.onNotify(result);
				}
			}
        });
    }

    public static void startAutoRefreshAT()
    {
    	Logger.warn("NativeLogin", "startAutoRefreshAT");
    	// The span is converted from seconds to milliseconds; with the default of 1800 s the first
    	// run comes after 1,800,000 ms.
    	MainHandler.getHandler().postDelayed(atRefreshRunnable, atRefreshSpan * 1000);
    }
    
    public static void startAutoRefreshCT()
    {
    	Logger.warn("NativeLogin", "startAutoRefreshCT");
    	// With the default ctRefreshSpan of 7200 s, the delay is 7,200,000 ms.
    	MainHandler.getHandler().postDelayed(ctRefreshRunnable, ctRefreshSpan * 1000);
    }
    
    /**
     * Removes the queued runnables and cancels any refresh request still in flight, so its late
     * reply is ignored through isCancelled.
     */
    public static void stopAutoRefresh()
    {
    	Logger.warn("NativeLogin", "stopAutoRefresh");
        MainHandler.getHandler().removeCallbacks(ctRefreshRunnable);
        MainHandler.getHandler().removeCallbacks(atRefreshRunnable);
        if (atRefreshCallback != null) atRefreshCallback.cancel();
        if (ctRefreshCallback != null) ctRefreshCallback.cancel();
    }

    public static void logout()
    {
    	Logger.info("NativeLogin", "logout");
        // The old result is read before the cache is cleared, so the logout notice can still name
        // the platform.
        final ThirdPartyLoginResult oldResult = getLoginResult();
        stopAutoRefresh();
        clearLoginResult();
        ThirdPartyLoginResult ret = new ThirdPartyLoginResult();
        if (oldResult != null)
        {
        	ret.platformName = oldResult.platformName;
        	ret.platform = oldResult.platform;
        }
        ret.errorCode = 0;
        ret.errorMessage = ActivityHolder.getContext().getResources().getString(StringRes.logoutMsgRes);
        ret.action = 117;
        // qqApi is null when QQ login was never used in this process.
        if (NativeLogin.qqApi != null)
        {
            NativeLogin.qqApi.logout(ActivityHolder.getContext());
        }
        WXAuth.logout();
        // Reported as action 117 with code 0 and the localized logout message.
        notifyResult(ret);
    }
    
    public static boolean isRefreshingCT()
    {
        return isRefreshingCT;
    }

    /**
     * Each run sends one refresh and then puts itself back in the queue. The new span from the
     * reply arrives later, asynchronously, so it only affects the repost after the next run.
     */
    private static final Runnable atRefreshRunnable = new Runnable() 
    {
		@Override
		public void run() 
		{
			Logger.info("NativeLogin", "sRefreshATRunnable run");
			refreshAccessToken();
			// Any pending copy is removed before reposting, so exactly one run stays queued.
			MainHandler.getHandler().removeCallbacks(atRefreshRunnable);
			MainHandler.getHandler().removeCallbacks(this);
			MainHandler.getHandler().postDelayed(atRefreshRunnable, atRefreshSpan * 1000);
		}
	};
    /**
     * Same self-rescheduling loop as atRefreshRunnable, using ctRefreshSpan.
     */
    private static final Runnable ctRefreshRunnable = new Runnable() 
    {
		@Override
		public void run()
		{
			Logger.info("NativeLogin", "sRefreshCTRunnable run");
			refreshTicket();
			MainHandler.getHandler().removeCallbacks(ctRefreshRunnable);
			MainHandler.getHandler().removeCallbacks(this);
			MainHandler.getHandler().postDelayed(ctRefreshRunnable, ctRefreshSpan * 1000);
		}
	};  
    
    /**
     * Removes both the cached result and the ticket; getLoginResult and getBigTicket may return
     * null afterwards.
     */
    public static void clearLoginResult()
    {
    	Logger.info("NativeLogin", "clearNativeLoginRet");
    	CacheStore.removeData(ActivityHolder.getContext(), "SAVE_KEY_NATIVE_LOGINRET");
    	CacheStore.removeData(ActivityHolder.getContext(), "SAVE_KEY_NATIVE_TOKEN");
    }
    
    private static void saveLoginResult(ThirdPartyLoginResult ret, String ct)
    {
    	Logger.info("NativeLogin", "saveNativeLoginRet");
    	// The cache is cleared first, so a rejected or incomplete result leaves no stale session
    	// instead of the previous one.
    	clearLoginResult();
        if (ret == null || ret.errorCode != 0 || TextUtils.isEmpty(ret.openId) || TextUtils.isEmpty(ct)) return;
        
        CacheStore.putObject(ActivityHolder.getContext(), "SAVE_KEY_NATIVE_LOGINRET", ret);
        CacheStore.putObject(ActivityHolder.getContext(), "SAVE_KEY_NATIVE_TOKEN", ct);
    }
    
    private static void setRefreshCTSpan(long span)
    {
    	Logger.info("NativeLogin", "setRefreshCTSpan span = " + span);
    	// Zero or less gives the default of 2 * 3600 = 7200 seconds.
    	ctRefreshSpan = span <= 0? 2 * 3600 : span;
    }
    
    private static void setRefreshATSpan(long span)
    {
    	Logger.info("NativeLogin", "setRefreshATSpan span = " + span);
    	// Zero or less gives the default of 1800 seconds.
    	atRefreshSpan = span <= 0? 1800 : span;
    }
    
    public static String getBigTicket()
    {
    	Logger.info("NativeLogin", "getBigTicket");
    	// Returns the ticket saved at login or by the last ticket refresh.
    	return (String)CacheStore.getObject(ActivityHolder.getContext(), "SAVE_KEY_NATIVE_TOKEN", String.class);
    }

    public static ThirdPartyLoginResult getLoginResult()
    {
        return (ThirdPartyLoginResult)CacheStore.getObject(ActivityHolder.getContext(), "SAVE_KEY_NATIVE_LOGINRET", ThirdPartyLoginResult.class);
    }
    
    /**
     * Does nothing unless there is a successful cached result with an openId and a ticket; the
     * timer keeps rescheduling either way.
     */
    private static void refreshAccessToken()
    { 
    	ThirdPartyLoginResult ret = getLoginResult();
        String ct = (String)CacheStore.getObject(ActivityHolder.getContext(), "SAVE_KEY_NATIVE_TOKEN", String.class);
        if (ret == null || ret.errorCode != 0)
        {
        	Logger.warn("NativeLogin", "refreshAT ret == null || ret.retCode != WGASdkErrorCode.SUCCESS");
            return;
        }

        if (TextUtils.isEmpty(ret.openId))
        {
        	Logger.warn("NativeLogin", "refreshAT openid empty");
            return;
        }

        if (TextUtils.isEmpty(ct))
        {
        	Logger.warn("NativeLogin", "refreshAT ct empty");
            return;
        }
        
        // Set before sending and cleared in both callbacks; refreshTicket checks it to skip an
        // overlapping round.
        isRefreshingAT = true;
        Logger.info("NativeLogin", "refreshAT");

        final ThirdPartyLoginResult finalRet = ret;

        // Kept in the static field so stopAutoRefresh can cancel this request.
        atRefreshCallback = new RefreshCallback()
		{
        	@Override
			public void onSuccess(JSONObject jsonObject)
			{
        		Logger.info("NativeLogin", "RefreshATProxyProcotol onSuccess");
        		// Cleared before the cancellation check, so a cancelled request does not leave the
        		// flag stuck at true.
        		isRefreshingAT = false;
        		if (isCancelled())
				{
					Logger.warn("NativeLogin", "refreshAT error isStop()");
					return;
				}
        		
        		if (jsonObject == null)
        		{
        			Logger.warn("NativeLogin", "refreshAT error jsonObject == null");
        			return;
        		}
        		
        		if (TextUtils.equals("error", jsonObject.optString("error")))
        		{
        			Logger.warn("NativeLogin", "refreshAT error " + jsonObject.optString("error_description"));
        			return;
        		}
        		
        		long is_timeout = jsonObject.optLong("is_timeout");
                String accessToken = jsonObject.optString("access_token");
                long expires = jsonObject.optLong("expires");
                long refresh_at_span = jsonObject.optLong("refresh_at_span");
                
                // A timeout ends the session: the cache is cleared, the timers stop, and a notice
                // with action 119 and code 1012 is sent.
                if (is_timeout == 1)
                {
                	Logger.warn("NativeLogin", "RefreshATProxyProcotol onSuccess is_timeout");
                	clearLoginResult();
                	stopAutoRefresh();
                	final ThirdPartyLoginResult baseResult = new ThirdPartyLoginResult();
    		        baseResult.errorCode = 1012;
    		        baseResult.errorMessage = ActivityHolder.getContext().getResources().getString(StringRes.timeoutMsgRes);
    		        baseResult.action = 119;
    		        notifyResult(baseResult);
    		        
                	return;
                }
                if (!TextUtils.isEmpty(accessToken))
                {
                	Logger.info("NativeLogin", "RefreshATProxyProcotol onSuccess !TextUtils.isEmpty(access_token)");
                	// The cache is read again and its openId compared with the one that started
                	// the request, so a reply for an earlier account cannot overwrite a newer
                	// login.
                	ThirdPartyLoginResult cachedResult = getLoginResult();
                	if (cachedResult != null && TextUtils.equals(cachedResult.openId, finalRet.openId))
                	{
                		Logger.info("NativeLogin", "RefreshATProxyProcotol onSuccess ret != null && TextUtils.equals(ret.openID, finalRet.openID)");
                		cachedResult.accessToken = accessToken;
                		// expires is a lifetime in seconds and is converted the same way as
                		// at_expires at login.
                		long expiresAt = (expires - 1) * 1000 + System.currentTimeMillis();
                		cachedResult.accessTokenExpire = expiresAt / 1000;
                		CacheStore.putObject(ActivityHolder.getContext(), "SAVE_KEY_NATIVE_LOGINRET", cachedResult);
                		// The notice uses action 119 with code 1014, which tells a token update
                		// apart from the timeout code 1012.
                		cachedResult.action = 119;
                		cachedResult.errorCode = 1014;
                		notifyResult(cachedResult);
                	}
                	// The span changes only when a new token came back.
                	setRefreshATSpan(refresh_at_span);
                }
			}
        	@Override
			public void onFail(int errCode, String errMsg)
			{
        		isRefreshingAT = false;
        		Logger.warn("NativeLogin", "refreshAT onFail errCode = " + errCode + " errMsg = " + errMsg);
			}
		};
        RefreshATProtocol proto = new RefreshATProtocol(
    		SdkUtils.getAppId(ActivityHolder.getContext()), 
    		SdkUtils.getAppKey(ActivityHolder.getContext()), 
    		ret.openId, ct);
        proto.send(atRefreshCallback);
    }

    private static void refreshTicket()
    {
    	ThirdPartyLoginResult ret = getLoginResult();
        String ct = (String)CacheStore.getObject(ActivityHolder.getContext(), "SAVE_KEY_NATIVE_TOKEN", String.class);
        if (ret == null || ret.errorCode != 0)
        {
        	Logger.warn("NativeLogin", "refreshCT ret == null || ret.retCode != WGASdkErrorCode.SUCCESS");
            return;
        }

        if (TextUtils.isEmpty(ret.openId))
        {
        	Logger.warn("NativeLogin", "refreshCT openid empty");
            return;
        }

        if (TextUtils.isEmpty(ct))
        {
        	Logger.warn("NativeLogin", "refreshCT ct empty");
            return;
        }

        // A ticket round is skipped while an access-token refresh is in flight; the next try comes
        // ctRefreshSpan seconds later.
        if (isRefreshingAT)
        {
        	Logger.warn("NativeLogin", "refreshCT isRefreshingAT");
        	return;
        }

        Logger.info("NativeLogin", "refreshCT");
        isRefreshingCT = true;

        final ThirdPartyLoginResult finalRet = ret;
        // Kept in the static field so stopAutoRefresh can cancel this request.
        ctRefreshCallback = new RefreshCallback()
		{
			@Override
			public void onSuccess(JSONObject jsonObject)
			{
				// Cleared before the cancellation check, so a cancelled request does not leave the
				// flag set.
				isRefreshingCT = false;
				if (isCancelled())
				{
					Logger.warn("NativeLogin", "refreshCT isStop()");
					return;
				}
				
				if (jsonObject == null)
				{
					Logger.warn("NativeLogin", "refreshCT jsonObject == null");
        			return;
				}
				
				if (TextUtils.equals("error", jsonObject.optString("error")))
        		{
					Logger.warn("NativeLogin", "refreshCT error " + jsonObject.optString("error_description"));
        			return;
        		}
				
				String ct = jsonObject.optString("ct");
			    jsonObject.optLong("expires");
			    long refresh_ct_span = jsonObject.optLong("refresh_ct_span");
			    long is_timeout = jsonObject.optLong("is_timeout");
	            String accessToken = jsonObject.optString("access_token");
	            long at_expires = jsonObject.optLong("at_expires");
	            long refresh_at_span = jsonObject.optLong("refresh_at_span");
	            // Same timeout handling as the access-token refresh: clear, stop, and notify with
	            // 1012.
	            if (is_timeout == 1)
                {
                	Logger.warn("NativeLogin", "refreshCT is_timeout");
                	clearLoginResult();
                	stopAutoRefresh();
                	final ThirdPartyLoginResult baseResult = new ThirdPartyLoginResult();
    		        baseResult.errorCode = 1012;
    		        baseResult.errorMessage = ActivityHolder.getContext().getResources().getString(StringRes.timeoutMsgRes);
    		        baseResult.action = 119;
    		        notifyResult(baseResult);
    		        
                	return;
                }
	            
                // A new ticket is stored, and its span updated, only when the reply carries one.
                if (!TextUtils.isEmpty(ct))
                {
                	Logger.info("NativeLogin", "refreshCT !TextUtils.isEmpty(ct)");
                	CacheStore.putObject(ActivityHolder.getContext(), "SAVE_KEY_NATIVE_TOKEN", ct);
                	setRefreshCTSpan(refresh_ct_span);
                }
                
                // A ticket refresh may also renew the access token; here its lifetime comes from
                // at_expires rather than from expires.
                if (!TextUtils.isEmpty(accessToken))
                {
                	Logger.info("NativeLogin", "refreshCT !TextUtils.isEmpty(access_token)");
                	ThirdPartyLoginResult ret = getLoginResult();
                	// The openId is checked the same way as in refreshAccessToken, so a reply for
                	// an earlier account cannot overwrite a newer login.
                	if (ret != null && TextUtils.equals(ret.openId, finalRet.openId))
                	{
                		Logger.info("NativeLogin", "refreshCT ret != null && TextUtils.equals(ret.openID, finalRet.openID)");
                		ret.accessToken = accessToken;
                		long expiresAt = (at_expires - 1) * 1000 + System.currentTimeMillis();
                		ret.accessTokenExpire = expiresAt / 1000;
                		CacheStore.putObject(ActivityHolder.getContext(), "SAVE_KEY_NATIVE_LOGINRET", ret);
                		ret.action = 119;
                		ret.errorCode = 1014;
                		notifyResult(ret);
                	}
                	setRefreshATSpan(refresh_at_span);
                }
			}
			@Override
			public void onFail(int errCode, String errMsg)
			{
				isRefreshingCT = false;
				Logger.warn("NativeLogin", "refreshCT onFail errCode = " + errCode + " errMsg = " + errMsg);
			}
		};
		RefreshCTProtocol proto = new RefreshCTProtocol(
				SdkUtils.getAppId(ActivityHolder.getContext()), 
				SdkUtils.getAppKey(ActivityHolder.getContext()),
				ret.openId, ct);
		proto.send(ctRefreshCallback);
    }
}
