/*
 * Runs an authorization-code login with a PKCE challenge and keeps the resulting token fresh.
 * login() generates a state and a code verifier held in static fields, then opens the login
 * activity. Its response returns through handleAuthResp, which checks the state and hands the
 * response's token to requestLogin for the code exchange and a registration-channel lookup. A
 * successful result is cached in CacheStore along with the refresh token, and a main-thread
 * runnable then refreshes the access token every 30 minutes until stopAutoRefreshToken runs or a
 * refresh error occurs. Outcomes reach the one static ProtocolListener: logins through onLogin,
 * and logout and refresh events through onError.
 */
package app.privaza.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import app.nativelogin.ActivityHolder;
import app.nativelogin.StringRes;

import app.util.AppContext;
import app.util.Logger;
import app.util.MainHandler;
import app.util.SdkUtils;

import app.auth.ProtocolCallback;
import app.auth.RefreshCallback;

import com.tencent.privaza.opensdk.activity.WGALoginActivity;

import java.security.SecureRandom;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import resid.StringIds;

import sdk.privaza.BaseInfo;
import sdk.privaza.LoginManager;
import sdk.privaza.ProtocolListener;
import sdk.privaza.SdkPlatform;
import sdk.privaza.UserInfo;

import app.prefs.CacheStore;

import pridalin.AuthResponse;

import privaza.protocol.AuthorizationCodeProtocol;
import privaza.protocol.RefreshTokenProtocol;
import privaza.protocol.ReportDataProtocol;

public abstract class PrivaZaLogin {

    /**
     * Set by generateState during login() and compared with the returned state in handleAuthResp;
     * it stays empty until a login starts.
     */
    private static String state = "";
    /**
     * Set by generateCodeVerifier during login() and sent with the later code exchange, so login()
     * must run before handleAuthResp on the same process.
     */
    private static String codeVerifier = "";
    private static ProtocolListener authListener = null;
    /**
     * Only the most recent refresh callback is kept, so stopAutoRefreshToken can cancel just the
     * latest pending refresh.
     */
    private static RefreshCallback refreshCallback = null;
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    // Refreshes the token and reschedules itself every 30 minutes
    private static final Runnable refreshRunnable = new Runnable() {
        public void run() {
            Logger.info("PrivaZaLogin", "sRefreshRunnable run");
            // Cancels the previous refresh callback before starting a new request, so a late reply
            // from an earlier refresh is ignored.
            stopAutoRefreshToken();
            autoRefreshToken();
            MainHandler.getHandler().removeCallbacks(PrivaZaLogin.refreshRunnable);
            MainHandler.getHandler().removeCallbacks(this);
            // Re-posting after removing any queued copy keeps exactly one pending run, 30 minutes
            // (1,800,000 ms) from now.
            MainHandler.getHandler().postDelayed(PrivaZaLogin.refreshRunnable, 1800000);
        }
    };

    /**
     * Handles the response in order: null, then a non-zero error code, then a state mismatch, and
     * only then exchanges the code; each failure path reports through onLogin with a null JSON
     * object.
     */
    public static void handleAuthResp(AuthResponse resp) {
        Logger.warn("PrivaZaLogin", "handleAuthResp");
        if (resp == null) {
            Logger.warn("PrivaZaLogin", "handleAuthResp resp == null");
            UserInfo authRet = buildErrorResult(-1, SdkPlatform.getContext().getResources().getString(StringIds.nullResponse));
            if (authListener != null) {
                authListener.onLogin(authRet, null);
            }
        } else if (resp.errCode != 0) {
            Logger.warn("PrivaZaLogin", "handleAuthResp resp.errCode != 0");
            UserInfo authRet = buildErrorResult(resp.errCode, resp.errStr);
            if (authListener != null) {
                authListener.onLogin(authRet, null);
            }

        } else if (TextUtils.isEmpty(resp.state) || !TextUtils.equals(PrivaZaLogin.state, resp.state)) {
            Logger.warn("PrivaZaLogin", "handleAuthResp " + SdkPlatform.getContext().getResources().getString(StringIds.stateMismatch) + " resp.state = " + resp.state + " sState = " + PrivaZaLogin.state);
            UserInfo authRet = buildErrorResult(-1, SdkPlatform.getContext().getResources().getString(StringIds.stateMismatch));
            if (authListener != null) {
                authListener.onLogin(authRet, null);
            }
        } else {
            Logger.info("PrivaZaLogin", "handleAuthResp success getTokenAndRailIdAndProfile");
            requestLogin(resp.accessToken, new ProtocolCallback() {
                public void onSuccess(JSONObject jsonObject) {
                    Logger.info("PrivaZaLogin", "getTokenAndRailIdAndProfile onSuccess");
                    UserInfo authInfo = buildLoginResult(jsonObject, false);
                    // The cached result and the refresh token feed getLoginResult, getBigTicket
                    // and the timed refresh, so they are stored before the timer is scheduled.
                    CacheStore.putObject(SdkPlatform.getContext(), "SAVE_KEY_PRIVAZA_LOGINRET", authInfo);
                    CacheStore.putObject(SdkPlatform.getContext(), "SAVE_KEY_PRIVAZA_TOKEN", jsonObject.optString("refresh_token"));
                    scheduleAutoRefreshToken();
                    if (authListener != null) {
                        authListener.onLogin(authInfo, jsonObject);
                    }
                }

                public void onFail(int errorCode, String errorMessage) {
                    Logger.info("PrivaZaLogin", "getTokenAndRailIdAndProfile onFail errCode = " + errorCode + " errMsg = " + errorMessage);
                    UserInfo authResult = buildErrorResult(errorCode, errorMessage);
                    if (authListener != null) {
                        authListener.onLogin(authResult, null);
                    }
                }
            });
        }
    }

    /**
     * The parameters are passed into intent extras by position: state is sent as the state,
     * codeChallenge as the challenge, codeChallengeMethod as the challenge method, and scope as the
     * requested scope.
     */
    private static void startLoginActivity(Context context, String state, String codeChallenge, String codeChallengeMethod, String scope) {
        // The same listener is handed to the login activity before launch, so the activity can
        // report through it as well.
        WGALoginActivity.setCallback(authListener);
        Intent intent = new Intent(context, WGALoginActivity.class);
        // The context comes from SdkPlatform and need not be an Activity, and Android requires a
        // new task flag to start an activity from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PERMISSIONS_KEY", scope);
        intent.putExtra("STATE_KEY", state);
        intent.putExtra("CODECHALLENGE_KEY", codeChallenge);
        intent.putExtra("CODECHALLENGEMETHOD_KEY", codeChallengeMethod);
        context.startActivity(intent);
    }

    public static void setAuthListener(ProtocolListener listener) {
        authListener = listener;
    }

    /**
     * Clears the cached login and stops refreshing before notifying, so the listener sees an
     * already logged-out state.
     */
    public static void logout(String viewTitle, String message, boolean force) {
        Logger.info("PrivaZaLogin", "logout");
        clearLoginInfo();
        stopAutoRefreshToken();
        BaseInfo err = new BaseInfo();
        err.errorCode = 0;
        // Needs a live holder activity; the action 117 event carries errorCode 0.
        err.errorMessage = ActivityHolder.getCurActivity().getResources().getString(StringRes.logoutMsgRes);
        err.action = 117;
        if (authListener != null) {
            authListener.onError(err);
        }
    }

    /**
     * Sends the authorization code with the verifier stored by login(). A null reply or one
     * without "code" fails with -2, a non-zero code fails with that code and the reply's
     * error_description, and code 0 continues to the channel lookup.
     */
    private static void requestLogin(String code, final ProtocolCallback callback) {
        Logger.info("PrivaZaLogin", "loginRequest");
        Context mContext = SdkPlatform.getContext();
        new AuthorizationCodeProtocol(SdkUtils.getAppId(mContext), SdkUtils.getAppKey(mContext), codeVerifier, code).send(new ProtocolCallback() {
            public void onSuccess(final JSONObject jsonObject) {
                Logger.info("PrivaZaLogin", "ProfileProtocol onSuccess");
                if (jsonObject == null) {
                    callback.onFail(-2, "\u767b\u5f55\u63a5\u53e3\u5f02\u5e38");
                    return;
                }
                if (!jsonObject.has("code")) {
                    callback.onFail(-2, "\u767b\u5f55\u63a5\u53e3\u5f02\u5e38");
                    return;
                }
                if (jsonObject.optInt("code") != 0) {
                    callback.onFail(jsonObject.optInt("code"), jsonObject.optString("error_description"));
                } else {
                    // Adds the registration channel when available; a failed lookup still completes the login
                    SdkUtils.fetchRegChannel(jsonObject.optString("access_token"), jsonObject.optString("rail_id"), new ProtocolCallback() {
                        public void onSuccess(JSONObject channelObject) {
                            Logger.debug("PrivaZaLogin", "getRegChannelJson onSuccess " + channelObject);
                            String channelDis = SdkUtils.getLastMonthChannel(channelObject);
                            try {
                                jsonObject.put("channel_result", channelDis);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callback.onSuccess(jsonObject);
                        }

                        public void onFail(int errCode, String errMsg) {
                            Logger.debug("PrivaZaLogin", "getRegChannelJson onFail " + errCode + " " + errMsg);
                            callback.onSuccess(jsonObject);
                        }
                    });
                }
            }

            public void onFail(int errCode, String errMsg) {
                Logger.info("PrivaZaLogin", "ProfileProtocol onFail errCode = " + errCode + " errMsg = " + errMsg);
                // The transport error message is passed on with a fixed prefix added.
                callback.onFail(errCode, "get_profile\u63a5\u53e3\u8bbf\u95ee\u5931\u8d25\uff1a" + errMsg);
            }
        });
    }

    /**
     * Every error result is tagged with the PrivaZa channel, channelId 10000 and action 112.
     */
    private static UserInfo buildErrorResult(int errCode, String errMsg) {
        UserInfo authInfo = new UserInfo();
        // Maps the protocol codes -3 and -2 to the SDK's own codes
        if (errCode == -3) {
            errCode = 4;
        } else if (errCode == -2) {
            errCode = 2;
        }
        authInfo.errorCode = errCode;
        authInfo.errorMessage = errMsg;
        authInfo.channel = "PrivaZa";
        authInfo.channelId = 10000;
        authInfo.action = 112;
        return authInfo;
    }

    /**
     * With nested false, token and profile fields are read from the same flat object and the
     * result gets action 112; with nested true, they come from token_result and profile_result and
     * the action is 111.
     */
    private static UserInfo buildLoginResult(JSONObject jsonObject, boolean nested) {
        JSONObject tokenObject;
        JSONObject profileObject;
        if (nested) {
            tokenObject = jsonObject.optJSONObject("token_result");
            profileObject = jsonObject.optJSONObject("profile_result");
        } else {
            profileObject = jsonObject;
            tokenObject = profileObject;
        }
        // The channel from the registration lookup is preferred, and the app's own channel is used
        // when the lookup failed or gave nothing.
        String channel = jsonObject.optString("channel_result");
        if (TextUtils.isEmpty(channel)) {
            channel = SdkUtils.getChannel(AppContext.appContext);
        }
        UserInfo authInfo = new UserInfo();
        authInfo.regChannelDis = channel;
        authInfo.channelId = 10000;
        authInfo.channel = "PrivaZa";
        authInfo.token = tokenObject.optString("access_token");
        // Gives an expiry in epoch seconds, one second early: expires_in 7200 at 1,000,000,000,000
        // ms gives (7,199,000 + 1,000,000,000,000) / 1000 = 1,000,007,199.
        authInfo.tokenExpire = ((tokenObject.optInt("expires_in") - 1) * 1000 + System.currentTimeMillis()) / 1000;
        authInfo.errorCode = 0;
        if (jsonObject.has("code")) {
            authInfo.errorCode = jsonObject.optInt("code");
        }
        if (jsonObject.has("error_description")) {
            authInfo.errorMessage = jsonObject.optString("error_description");
        }
        authInfo.firstLogin = -1;
        authInfo.pictureUrl = profileObject.optString("avatar_url");
        authInfo.userName = profileObject.optString("nick_name");
        authInfo.openId = profileObject.optString("rail_id");
        authInfo.uid = profileObject.optString("pc_rail_id");
        authInfo.wgClientId = profileObject.optString("client_id");
        // uid falls back to rail_id when pc_rail_id is missing, so it is set whenever openId is.
        if (TextUtils.isEmpty(authInfo.uid)) {
            authInfo.uid = authInfo.openId;
        }
        authInfo.railGameId = profileObject.optString("rail_game_id");
        authInfo.wgLoginAccountType = profileObject.optString("login_account_type");
        authInfo.action = nested ? 111 : 112;
        authInfo.pfKey = "pfKey";
        authInfo.pf = SdkUtils.buildAgent("privaza_m", channel, authInfo.uid);
        return authInfo;
    }

    // PKCE code challenge: SHA-256 digest, Base64 URL-safe without padding or line wraps
    private static String encodeChallenge(String verifier) {
        return Base64.encodeToString(SdkUtils.sha256(verifier), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * Clears the previous login first, so a failed new attempt does not leave the old token being
     * refreshed.
     */
    public static void login(String permissions) {
        Logger.info("PrivaZaLogin", "login");
        clearLoginInfo();
        stopAutoRefreshToken();
        String scope = permissions;
        if (TextUtils.isEmpty(scope)) {
            scope = "openid profile";
        }
        // generateState and generateCodeVerifier also store their values in the static fields that
        // handleAuthResp and requestLogin read later.
        startLoginActivity(SdkPlatform.getContext(), generateState(), encodeChallenge(generateCodeVerifier()), codeChallengeMethod(), scope);
        Properties properties = new Properties();
        new ReportDataProtocol("201000", properties, "", "").send(null);
        LoginManager.setLoginSource("\u767b\u5f55\u9875\u9762");
    }

    /**
     * Sends the cached refresh token. Its callback ignores replies once cancelled, logs null
     * replies and replies without token fields, and ends the session only when error fields are
     * present.
     */
    public static void autoRefreshToken() {
        Logger.info("PrivaZaLogin", "autoRefreshToken");
        refreshCallback = new RefreshCallback() {
            public void onSuccess(JSONObject response) {
                Logger.info("PrivaZaLogin", "RefreshTokenProtocol onSuccess");
                if (isCancelled()) {
                    Logger.warn("PrivaZaLogin", "autoRefreshToken onSuccess isStop");
                    return;
                }
                if (response == null) {
                    Logger.warn("PrivaZaLogin", "autoRefreshToken jsonObject == null");
                } else if (!response.has("access_token") || !response.has("expires_in")) {
                    if (response.has("error") || response.has("error_description")) {
                        Logger.info("PrivaZaLogin", "RefreshTokenProtocol onSuccess error " + response);
                        // An error reply from the refresh endpoint clears the cache and stops the
                        // timer, then reports code 1012 with action 119.
                        clearLoginInfo();
                        stopAutoRefreshToken();
                        BaseInfo err = new BaseInfo();
                        err.errorCode = 1012;
                        err.errorMessage = SdkPlatform.getContext().getResources().getString(StringIds.refreshError);
                        err.action = 119;
                        if (authListener != null) {
                            authListener.onError(err);
                            return;
                        }
                        return;
                    }
                    Logger.warn("PrivaZaLogin", "RefreshTokenProtocol onSuccess error " + response);
                } else {
                    Logger.info("PrivaZaLogin", "RefreshTokenProtocol onSuccess success");
                    String access_token = response.optString("access_token");
                    long expires_in = response.optLong("expires_in");
                    UserInfo authInfo = (UserInfo) CacheStore.getObject(SdkPlatform.getContext(), "SAVE_KEY_PRIVAZA_LOGINRET", UserInfo.class);
                    if (authInfo != null) {
                        Logger.info("PrivaZaLogin", "RefreshTokenProtocol onSuccess success ret != null");
                        authInfo.token = access_token;
                        // Uses the same one-second-early expiry formula as buildLoginResult.
                        authInfo.tokenExpire = ((expires_in - 1) * 1000 + System.currentTimeMillis()) / 1000;
                        CacheStore.putObject(SdkPlatform.getContext(), "SAVE_KEY_PRIVAZA_LOGINRET", authInfo);
                        // Action and code are set after the put call, and a successful refresh is
                        // announced through onError with code 1014.
                        authInfo.action = 119;
                        authInfo.errorCode = 1014;
                        if (authListener != null) {
                            authListener.onError(authInfo);
                        }
                    }
                }
            }

            // A failed refresh request is only logged; the session and the timer are left as they
            // are, so the next timed run tries again.
            public void onFail(int errCode, String errMsg) {
                Logger.warn("PrivaZaLogin", "RefreshTokenProtocol onFail errCode = " + errCode + " errMsg = " + errMsg);
                if (isCancelled()) {
                    Logger.warn("PrivaZaLogin", "autoRefreshToken onFail isStop");
                }
            }
        };
        Logger.info("PrivaZaLogin", "RefreshTokenProtocol");
        new RefreshTokenProtocol(SdkUtils.getAppId(SdkPlatform.getContext()), SdkUtils.getAppKey(SdkPlatform.getContext()), (String) CacheStore.getObject(SdkPlatform.getContext(), "SAVE_KEY_PRIVAZA_TOKEN", String.class)).send(refreshCallback);
    }

    /**
     * Removes both the cached login result and the refresh token, so getLoginResult and
     * getBigTicket return whatever CacheStore gives for missing keys.
     */
    public static void clearLoginInfo() {
        Logger.info("PrivaZaLogin", "clearPrivaZaLoginRet");
        CacheStore.removeData(SdkPlatform.getContext(), "SAVE_KEY_PRIVAZA_LOGINRET");
        CacheStore.removeData(SdkPlatform.getContext(), "SAVE_KEY_PRIVAZA_TOKEN");
    }

    /**
     * "S256" matches the SHA-256 digest used in encodeChallenge.
     */
    private static String codeChallengeMethod() {
        return "S256";
    }

    private static String generateCodeVerifier() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(System.currentTimeMillis());
        stringBuilder.append("-");
        stringBuilder.append(SECURE_RANDOM.nextDouble());
        stringBuilder.append(SdkPlatform.getContext().getPackageName());
        codeVerifier = stringBuilder.toString();
        return codeVerifier;
    }

    private static String generateState() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(System.currentTimeMillis());
        stringBuilder.append("-");
        stringBuilder.append(SECURE_RANDOM.nextDouble());
        stringBuilder.append(":");
        stringBuilder.append(SECURE_RANDOM.nextDouble());
        state = stringBuilder.toString();
        return state;
    }

    public static String getBigTicket() {
        Logger.info("PrivaZaLogin", "getBigTicket");
        // Returns the stored refresh token from the last successful login.
        return (String) CacheStore.getObject(SdkPlatform.getContext(), "SAVE_KEY_PRIVAZA_TOKEN", String.class);
    }

    public static UserInfo getLoginResult() {
        return (UserInfo) CacheStore.getObject(SdkPlatform.getContext(), "SAVE_KEY_PRIVAZA_LOGINRET", UserInfo.class);
    }

    public static boolean isRefreshStopped() {
        return false;
    }

    /**
     * Stopping first ensures a new login never leaves two timers queued.
     */
    private static void scheduleAutoRefreshToken() {
        Logger.info("PrivaZaLogin", "scheduleAutoRefreshToken");
        stopAutoRefreshToken();
        MainHandler.getHandler().postDelayed(refreshRunnable, 1800000);
    }

    /**
     * Cancellation only affects the callback from the latest autoRefreshToken call, and removing
     * the runnable stops future timed runs.
     */
    public static void stopAutoRefreshToken() {
        Logger.info("PrivaZaLogin", "stopAutoRefreshToken");
        if (refreshCallback != null) {
            refreshCallback.cancel();
        }
        MainHandler.getHandler().removeCallbacks(refreshRunnable);
    }
}
