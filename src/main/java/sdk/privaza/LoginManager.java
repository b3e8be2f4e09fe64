/*
 * Coordinates login across two backends, PrivaZaLogin and NativeLogin, and turns their results
 * into calls on one static observer. A result from either backend's listener is routed by
 * handleLoginResult through a permission check or an optional privacy-policy dialog, then through
 * a login judgement whose instructions can show toasts, open a web page or turn the result into a
 * failure, before notifyLoginResult reports it. A successful result starts two self-rescheduling
 * main-thread tasks: a timing report every reportTick seconds and a validity check every checkSpan
 * seconds, and logout stops both. All state is static and process-wide. setLoginObserver must run
 * before login, because it is where the backend listeners are registered.
 */
package sdk.privaza;

import android.text.TextUtils;
import android.widget.Toast;

import app.agreement.AgreementDialog;
import app.agreement.AgreementInfo;
import app.agreement.AgreementParser;
import app.agreement.LinkInfo;
import app.nativelogin.ActivityHolder;
import app.nativelogin.BaseResult;
import app.nativelogin.LoginListener;
import app.nativelogin.NativeLogin;
import app.nativelogin.ThirdPartyLoginResult;
import app.util.LocalMsgSender;
import app.util.Logger;
import app.util.MainHandler;
import app.util.SdkUtils;
import app.privaza.login.PrivaZaLogin;

import app.prefs.CacheStore;

import callbacks.CallbackNames;

import com.tencent.privaza.opensdk.activity.WGAWebActivity;

import java.util.ArrayList;
import java.util.Properties;

import app.auth.BaseProtocol;
import app.auth.ProtocolCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import resid.StringIds;

import privaza.protocol.CheckPermissionProtocol;
import privaza.protocol.CheckUserLoginProtocol;
import privaza.protocol.GamePrivilegeProtocol;
import privaza.protocol.JudgeLoginProtocol;
import privaza.protocol.JudgeTimingProtocol;
import privaza.protocol.ReportDataProtocol;
import privaza.protocol.ReportExecuteProtocol;
import privaza.protocol.SetPrivacyStatusProtocol;

/**
 * Declared abstract and holding only static members, so it is used only through its static
 * methods; every field below is shared by all callers and read from main-thread tasks and protocol
 * callbacks.
 */
public abstract class LoginManager {
    /**
     * Assigned in the static block near the end of the class, which runs after the field
     * initializers above; the task re-posts itself, and startLoginCheck and stopLoginCheck are the
     * only other places that post or cancel it.
     */
    private static final Runnable checkLoginTask;
    /**
     * Interval in seconds between validity checks, so the default gives 30 * 1000 = 30000 ms;
     * checkLogin replaces it with any positive check_span from the server and ignores zero or
     * missing values.
     */
    private static int checkSpan = 30;
    private static boolean loginEnabled = true;
    private static boolean loggedIn = false;
    /**
     * Handles the response to the type-11 timing report sent at login; unlike the logout and tick
     * callbacks, it only adopts a positive report_tick and never passes the response on to
     * handleJudgeLoginRet.
     */
    private static final ProtocolCallback loginReportCallback = new ProtocolCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) {
            Logger.debug("WGASdkLogin", "JudgeTimingCallback onSuccess jsonObject = " + jsonObject);
            if (jsonObject != null) {
                int reportTick = jsonObject.optInt("report_tick");
                if (reportTick > 0) {
                    LoginManager.reportTick = reportTick;
                }
            }
        }

        @Override
        public void onFail(int errCode, String errMsg) {
            Logger.debug("WGASdkLogin", "JudgeTimingCallback onFail errCode = " + errCode + " errMsg = \u00a0" + errMsg);
        }
    };
    /**
     * Label sent once as "source" in the next login report; reportLoginResult clears it after use,
     * so each label is attached to at most one report.
     */
    private static String loginSource = "";
    /**
     * Chooses the report event ID in reportLoginResult: false gives 200002 or 200003, true gives
     * 200005; login resets it to false.
     */
    private static boolean retryFlag = false;
    /**
     * Set at the start of login and subtracted in reportLoginResult, so a result arriving 1500 ms
     * after login is reported with timeConsuming 1500.
     */
    private static long loginStartTime = 0;
    /**
     * Gates every toast in this class: login error toasts in notifyLoginResult and the messages of
     * type 1 and 2 instructions.
     */
    private static boolean toastEnabled = true;
    /**
     * Period in seconds for the timing task and the value sent with each timing report; the
     * default gives 300 * 1000 = 300000 ms, and only positive report_tick values from the server
     * replace it.
     */
    private static int reportTick = 300;
    /**
     * The single receiver of login results, base notifications, instructions and privileges; each
     * dispatch reads it on the main thread when the posted task runs, so a null observer just
     * skips the call.
     */
    private static ResultCallback observer = null;
    /**
     * Shared response handler for the one-shot ReportDataProtocol events (login success, failure
     * and logout); it only logs the response.
     */
    private static final ProtocolCallback reportCallback = new ProtocolCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) {
            Logger.debug("WGASdkLogin", "ReportDataProtocol onSuccess jsonObject = " + jsonObject);
        }

        @Override
        public void onFail(int errCode, String errMsg) {
            Logger.error("WGASdkLogin", "ReportDataProtocol onFail errCode = " + errCode + " errMsg = " + errMsg);
        }
    };
    // Reports the play time periodically and reschedules itself with the server-provided tick.
    private static final Runnable judgeTimingTask = new Runnable() {
        @Override
        public void run() {
            // Both calls remove the same pending instance, so at most one copy of the task is
            // queued when it re-posts itself below.
            MainHandler.getHandler().removeCallbacks(this);
            MainHandler.getHandler().removeCallbacks(LoginManager.judgeTimingTask);
            final UserInfo ret = LoginManager.getLoginResult();
            if (ret != null && ret.errorCode == 0) {
                Logger.debug("WGASdkLogin", "JudgeTimingProtocol");
                // Type 12 marks a periodic tick, as opposed to 11 sent at login and 13 sent at
                // logout; instructions in its response are handled with position 2 and no pending
                // login result.
                new JudgeTimingProtocol(ret.openId, 12, LoginManager.reportTick, ret.token, ret.railGameId).send(new ProtocolCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        Logger.debug("WGASdkLogin", "JudgeTimingProtocol onSuccess jsonObject = " + jsonObject);
                        if (jsonObject != null) {
                            int reportTick = jsonObject.optInt("report_tick");
                            if (reportTick > 0) {
                                LoginManager.reportTick = reportTick;
                            }
                            LoginManager.handleJudgeLoginRet(null, jsonObject, 2);
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        Logger.debug("WGASdkLogin", "JudgeTimingProtocol onFail errCode = " + errCode + " errMsg = " + errMsg);
                    }
                });
                // The next run is posted right after send, using reportTick as it stands at this
                // point, and the task stops re-posting once there is no successful login result.
                MainHandler.getHandler().postDelayed(LoginManager.judgeTimingTask, LoginManager.reportTick * 1000);
                return;
            }
            Logger.error("WGASdkLogin", "sJudgeTimingRunnable run ret = " + ret);
        }
    };
    /**
     * Handles the response to the type-13 report sent at logout: it adopts a positive report_tick
     * and passes any instructions to handleJudgeLoginRet with position 3 and no pending result.
     */
    private static final ProtocolCallback logoutReportCallback = new ProtocolCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) {
            Logger.debug("WGASdkLogin", "JudgeTimingCallback onSuccess jsonObject = " + jsonObject);
            if (jsonObject != null) {
                int reportTick = jsonObject.optInt("report_tick");
                if (reportTick > 0) {
                    LoginManager.reportTick = reportTick;
                }
                LoginManager.handleJudgeLoginRet(null, jsonObject, 3);
            }
        }

        @Override
        public void onFail(int errCode, String errMsg) {
            Logger.debug("WGASdkLogin", "JudgeTimingCallback onFail errCode = " + errCode + " errMsg = \u00a0" + errMsg);
        }
    };

    public static void setLoginSource(String source) {
        loginSource = source;
    }

    public static void setToastEnabled(boolean enabled) {
        toastEnabled = enabled;
    }

    /**
     * The observer is stored before registerCallbacks runs, because the listeners installed there
     * forward backend results into flows that end at this observer.
     */
    public static void setLoginObserver(ResultCallback observer) {
        Logger.info("WGASdkLogin", "setLoginObserver observer = " + observer);
        LoginManager.observer = observer;
        registerCallbacks();
    }

    /**
     * A cached PrivaZa result takes priority; otherwise the native result is converted through
     * UserInfo.fromLoginResult, and null is returned when neither backend has a result.
     */
    public static UserInfo getLoginResult() {
        UserInfo userInfo = null;
        if (hasPrivaZaLoginRet()) {
            return PrivaZaLogin.getLoginResult();
        }
        ThirdPartyLoginResult result = NativeLogin.getLoginResult();
        if (result != null) {
            userInfo = UserInfo.fromLoginResult(result);
        }
        return userInfo;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    private static boolean hasPrivaZaLoginRet() {
        UserInfo ret = (UserInfo) CacheStore.getObject(SdkPlatform.getContext(), "SAVE_KEY_PRIVAZA_LOGINRET", UserInfo.class);
        // A cached result with channelId 10000 selects the PrivaZa backend. Any other or missing
        // cache entry falls back to the native QQ/WeChat result.
        return ret != null && ret.channelId == 10000;
    }

    public static boolean isLoginEnabled() {
        return loginEnabled;
    }

    /**
     * Consulted by checkLogin, which skips a validity check when this returns true; a null result,
     * a failed result or a channelId other than 1, 2 or 10000 gives false.
     */
    private static boolean isRefreshing(UserInfo ret) {
        if (ret == null) {
            return false;
        }
        if (ret.errorCode == 0) {
            if (ret.channelId == 2 || ret.channelId == 1) {
                return NativeLogin.isRefreshingCT();
            }
            if (ret.channelId == 10000) {
                return PrivaZaLogin.isRefreshStopped();
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the backend's ticket for channelId 1 or 2 (native) or 10000 (PrivaZa); every other
     * case gives an empty string, which makes checkLogin skip the check.
     */
    private static String getLoginToken(UserInfo ret) {
        if (ret == null) {
            return "";
        }
        if (ret.errorCode == 0) {
            if (ret.channelId == 2 || ret.channelId == 1) {
                return NativeLogin.getBigTicket();
            }
            if (ret.channelId == 10000) {
                return PrivaZaLogin.getBigTicket();
            }
            return "";
        }
        return "";
    }

    /**
     * Restarts the login flow for one channel; the result arrives later through the listeners set
     * up in registerCallbacks, not as a return value.
     */
    public static void login(String channel, String gameId, String region, String zoneId) {
        Logger.debug("WGASdkLogin", "login" + channel);
        // Both backends are stopped and cleared before the new login starts. This keeps a stale
        // result from the other channel from being picked up by getLoginResult or
        // hasPrivaZaLoginRet.
        retryFlag = false;
        loginStartTime = System.currentTimeMillis();
        PrivaZaLogin.stopAutoRefreshToken();
        PrivaZaLogin.clearLoginInfo();
        NativeLogin.stopAutoRefresh();
        NativeLogin.clearLoginResult();
        // Channel matching is exact and case-sensitive through TextUtils.equals; an unknown
        // channel starts no backend login, yet the source label is still set and the init notice
        // and broadcast are still sent.
        if (TextUtils.equals(channel, "PrivaZa")) {
            PrivaZaLogin.login(gameId);
        } else {
            if (TextUtils.equals(channel, "QQ")) {
                NativeLogin.loginQQ(gameId);
            } else if (TextUtils.equals(channel, "WeChat")) {
                NativeLogin.loginWx(gameId);
            }
            // Only the native channels get this label; a PrivaZa login keeps whatever label
            // setLoginSource stored before.
            setLoginSource("普通登录");
        }
        // Sent after the backend login call, so the init notice with code 35701 follows the start
        // of the request.
        notifyLoginInit();
        LocalMsgSender.sendLocalBroadcast(SdkPlatform.getContext(), "WX_LOCAL_MSG_LOGIN");
    }

    /**
     * Reports the logout, stops both periodic tasks and then logs out of whichever backend holds
     * the current result; viewTitle, message and force are passed only to PrivaZaLogin.logout.
     */
    public static void logout(String viewTitle, String message, boolean force) {
        Logger.debug("WGASdkLogin", "logout");
        UserInfo ret = getLoginResult();
        Properties pro = new Properties();
        pro.put("result", 0);
        // Event 200006 is sent even with no login result; openId and railGameId then go out as
        // empty strings.
        new ReportDataProtocol("200006", pro, ret != null ? ret.openId : "", ret != null ? ret.railGameId : "").send(reportCallback);
        if (ret != null && ret.errorCode == 0) {
            // The type-13 timing report goes only with a successful result, and its reply can
            // still dispatch instructions with position 3.
            new JudgeTimingProtocol(ret.openId, 13, reportTick, ret.token, ret.railGameId).send(logoutReportCallback);
        }
        // Cancelling both tasks here stops timing reports and validity checks from running against
        // a session that is being cleared.
        MainHandler.getHandler().removeCallbacks(judgeTimingTask);
        stopLoginCheck();
        // Backend choice follows the same cache test as getLoginResult, so logout reaches the
        // backend whose result was just reported.
        if (hasPrivaZaLoginRet()) {
            PrivaZaLogin.logout(viewTitle, message, force);
        } else {
            NativeLogin.logout();
        }
        LocalMsgSender.sendLocalBroadcast(SdkPlatform.getContext(), "WX_LOCAL_MSG_LOGOUT");
    }

    /**
     * The notice built here (code 35701, action 112, message from the string resource) goes only
     * to invokeNotifyCallback and is not posted to the observer.
     */
    private static void notifyLoginInit() {
        BaseInfo ret = new BaseInfo();
        ret.errorCode = 35701;
        ret.errorMessage = ActivityHolder.getContext().getResources().getString(StringIds.loginInitMessage);
        ret.action = 112;
        invokeNotifyCallback(CallbackNames.baseRetCallback, ret, ret.errorCode, ret.errorMessage, ret.errorCode);
    }

    /**
     * Package-private entry for other SDK classes; it builds action 119 with code 1012, and from
     * "x" gives data {"channel":"x"}.
     */
    static void notifyNeedLogin(String from) {
        Logger.debug("WGASdkLogin", "notifyNeedLogin");
        BaseInfo info = new BaseInfo();
        info.action = 119;
        info.errorCode = 1012;
        info.errorMessage = "launch from " + from + " need login";
        JSONObject extra = new JSONObject();
        try {
            extra.put("channel", from);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        info.data = extra.toString();
        dispatchBaseRet(info);
    }

    /**
     * Same shape as notifyNeedLogin but with code 1013 and a fixed message; the channel name is
     * carried only in the data JSON.
     */
    static void notifySwitchUser(String from) {
        Logger.debug("WGASdkLogin", "notifySwitchUser");
        BaseInfo info = new BaseInfo();
        info.errorCode = 1013;
        info.errorMessage = "notifySwitchUser";
        info.action = 119;
        JSONObject extra = new JSONObject();
        try {
            extra.put("channel", from);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        info.data = extra.toString();
        dispatchBaseRet(info);
    }

    /**
     * Posting to the main thread keeps observer calls on one thread whatever thread the backend or
     * protocol callback used; a null info is logged and dropped.
     */
    private static void dispatchBaseRet(final BaseInfo ret) {
        if (ret == null) {
            Logger.error("WGASdkLogin", "onBaseRetNotify_ ret = " + ret);
        } else {
            MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.error("WGASdkLogin", "onBaseRetNotify " + ret);
                    if (LoginManager.observer != null) {
                        LoginManager.observer.onBaseRet(ret);
                    }
                    LoginManager.invokeNotifyCallback(CallbackNames.baseRetCallback, ret, ret.errorCode, ret.errorMessage, ret.errorCode);
                }
            });
        }
    }

    /**
     * Instructions go only to the observer, on the main thread; there is no invokeNotifyCallback
     * step, unlike base results and privileges.
     */
    private static void dispatchInstruction(final NoticeInfo instruction) {
        if (instruction == null) {
            Logger.error("WGASdkLogin", "onInstruction_ instruction = " + instruction);
        } else {
            MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.error("WGASdkLogin", "onInstruction_ " + instruction);
                    if (LoginManager.observer != null) {
                        LoginManager.observer.onNotice(instruction);
                    }
                }
            });
        }
    }

    /**
     * Action 111 goes to the server permission check; action 112, or any other case that fails the
     * test, goes to showPrivacyPolicy, which repeats the test and falls through to the judgement
     * step.
     */
    private static void handleLoginResult(UserInfo ret, JSONObject customParams) {
        // The test needs a success code, action 111 or 112, non-null custom params and a current
        // activity; a failed result therefore never triggers a network check and is reported
        // almost directly.
        if (ret.errorCode == 0 && (ret.action == 112 || ret.action == 111) && customParams != null && SdkPlatform.getCurrentActivity() != null) {
            if (ret.action == 111) {
                checkPermission(ret);
                return;
            } else {
                showPrivacyPolicy(ret, customParams);
                return;
            }
        }
        // Reached on failure, with null custom params or with no activity; showPrivacyPolicy then
        // shows no dialog and hands off to handleJudgeLoginInfo.
        showPrivacyPolicy(ret, customParams);
    }

    /**
     * The last step of every login path: it sends the report, notifies the observer and, only for
     * a successful action 111 or 112 result, starts the timing and check tasks and fetches
     * privileges.
     */
    private static void notifyLoginResult(final UserInfo ret) {
        Logger.error("WGASdkLogin", "onLoginRetNotify_fianl sObserver = " + observer);
        if (ret == null) {
            Logger.error("WGASdkLogin", "onLoginRetNotify_fianl ret == null");
            return;
        }
        // The report goes out at once, before the observer is notified on the main thread.
        reportLoginResult(ret);
        // The toast and observer call both need an observer; invokeNotifyCallback runs either way.
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (LoginManager.observer != null) {
                    Logger.error("WGASdkLogin", "onLoginRetNotify " + ret);
                    // The error toast needs action 111 or 112, a non-zero code, a current activity
                    // and toasts enabled; for example code 800003 shows the message followed by
                    // the code.
                    if ((ret.action == 112 || ret.action == 111) && ret.errorCode != 0 && SdkPlatform.getCurrentActivity() != null && LoginManager.toastEnabled) {
                        String text = ret.errorMessage + " 错误码:" + ret.errorCode;
                        Toast toast = Toast.makeText(SdkPlatform.getCurrentActivity(), text, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    LoginManager.observer.onLoginResult(ret);
                }
                LoginManager.invokeNotifyCallback(CallbackNames.loginCallback, ret, ret.errorCode, ret.errorMessage, ret.errorCode);
            }
        });
        // A failed result skips everything below, so refusals such as 800002 or 800003 start no
        // timing or validity tasks.
        if (ret.errorCode == 0 && (ret.action == 112 || ret.action == 111)) {
            // Type 11 marks the login report; its reply only updates reportTick through
            // loginReportCallback.
            new JudgeTimingProtocol(ret.openId, 11, reportTick, ret.token, ret.railGameId).send(loginReportCallback);
            MainHandler.getHandler().removeCallbacks(judgeTimingTask);
            // Removing first keeps a second successful login from queuing two timing tasks; the
            // first tick waits a full reportTick, for example 300000 ms with the default.
            MainHandler.getHandler().postDelayed(judgeTimingTask, reportTick * 1000);
            startLoginCheck();
            Logger.debug("WGASdkLogin", "GamePrivilegeProtocol");
            // Privileges are fetched with the login token; an "error" value of "error" or an empty
            // or missing privilege array means no dispatch.
            new GamePrivilegeProtocol(ret.token).send(new ProtocolCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    Logger.debug("WGASdkLogin", "GamePrivilegeProtocol onSuccess jsonObject = " + jsonObject);
                    if (jsonObject != null) {
                        // optString returns an empty string when the key is missing, so only the
                        // literal value "error" stops the dispatch.
                        String error = jsonObject.optString("error");
                        if (TextUtils.equals("error", error)) {
                            return;
                        }
                        JSONArray privilegeArray = jsonObject.optJSONArray("privilege");
                        if (privilegeArray != null && privilegeArray.length() > 0) {
                            String[] privileges = new String[privilegeArray.length()];
                            for (int i = 0; i < privileges.length; i++) {
                                privileges[i] = privilegeArray.optString(i);
                            }
                            LoginManager.dispatchPrivileges(privileges);
                        }
                    }
                }

                @Override
                public void onFail(int errCode, String errMsg) {
                    Logger.error("WGASdkLogin", "GamePrivilegeProtocol errCode = " + errCode + " errMsg = " + errMsg);
                }
            });
        }
    }

    /**
     * Builds one ReportDataProtocol event per login result; the event ID depends on success and
     * retryFlag.
     */
    private static void reportLoginResult(UserInfo ret) {
        if (ret == null) {
            return;
        }
        Properties pro = new Properties();
        // Elapsed time since login in milliseconds; loginStartTime is 0 if login never ran, so the
        // value would then be the full current clock.
        pro.put("timeConsuming", Long.valueOf(System.currentTimeMillis() - loginStartTime));
        pro.put("login_type", ret.channel + "");
        if (!TextUtils.isEmpty(loginSource)) {
            pro.put("source", loginSource + "");
            setLoginSource("");
        }
        BaseProtocol protocol = null;
        // Success sends result 0 with event 200002, or 200005 when retryFlag is set; failure sends
        // its error details with 200003 or 200005.
        if (ret.errorCode == 0) {
            pro.put("result", 0);
            protocol = new ReportDataProtocol(!retryFlag ? "200002" : "200005", pro, ret.openId, ret.railGameId);
        } else {
            // Error code 2 maps to result 1 and every other error to result 2; for example 800003
            // is reported as result 2.
            pro.put("result", ret.errorCode == 2 ? 1 : 2);
            pro.put("errCode", ret.errorCode);
            pro.put("errMsg", ret.errorMessage);
            protocol = new ReportDataProtocol(!retryFlag ? "200003" : "200005", pro, ret.openId, ret.railGameId);
        }
        protocol.send(reportCallback);
    }

    /**
     * Shows the server's privacy policy before the login is judged, but only for a successful
     * action 111 or 112 result with custom params and a current activity; every other case goes
     * straight to handleJudgeLoginInfo.
     */
    private static void showPrivacyPolicy(final UserInfo ret, final JSONObject customParams) {
        if (ret == null) {
            return;
        }
        // With action 111, handleLoginResult routes to checkPermission instead, so in practice
        // this dialog is reached for action 112.
        if (ret.errorCode == 0 && (ret.action == 112 || ret.action == 111) && customParams != null && SdkPlatform.getCurrentActivity() != null) {
            JSONObject jsonObject = customParams.optJSONObject("privacy_policy");
            if (jsonObject == null) {
                handleJudgeLoginInfo(ret, customParams);
                return;
            }
            AgreementInfo agreement = new AgreementInfo();
            agreement.title = jsonObject.optString("privacy_policy_title");
            agreement.text = jsonObject.optString("privacy_descriptions");
            // Each non-null list entry becomes one link; for a list of three entries with one
            // null, agreement.links holds two, and links stays null when the list is missing.
            JSONArray privacyPolicyList = jsonObject.optJSONArray("privacy_policy_list");
            if (privacyPolicyList != null) {
                agreement.links = new ArrayList<>();
                for (int i = 0; i < privacyPolicyList.length(); i++) {
                    JSONObject linkJson = privacyPolicyList.optJSONObject(i);
                    if (linkJson != null) {
                        LinkInfo link = new LinkInfo();
                        link.text = linkJson.optString("privacy_policy_name");
                        link.url = linkJson.optString("privacy_policy_url");
                        agreement.links.add(link);
                    }
                }
            }
            ArrayList<AgreementInfo> list = new ArrayList<>();
            list.add(agreement);
            AgreementDialog agreementDialog = new AgreementDialog();
            // The outcome arrives asynchronously in onResult; nothing after show waits for it, and
            // the method returns right away.
            agreementDialog.show(SdkPlatform.getCurrentActivity(), new AgreementParser().buildAgreementList(list), new AgreementDialog.Callback() {
                @Override
                public void onResult(boolean agree) {
                    if (agree) {
                        // Consent is recorded with a null callback, so its outcome is not observed
                        // before the judgement step continues.
                        new SetPrivacyStatusProtocol(ret.railGameId, ret.openId).send(null);
                        LoginManager.handleJudgeLoginInfo(ret, customParams);
                        return;
                    }
                    // A refusal turns the result into error 800003; notifyLoginResult runs before
                    // logout, so the observer gets the failed result and no timing tasks are
                    // started.
                    ret.errorMessage = "登录失败,用户拒绝隐私策略条款";
                    ret.errorCode = 800003;
                    LoginManager.notifyLoginResult(ret);
                    LoginManager.logout("", "", false);
                }
            });
            return;
        }
        handleJudgeLoginInfo(ret, customParams);
    }

    /**
     * The 112 path takes its judgement data from the custom params already supplied with the
     * login, while the 111 path fetches it with JudgeLoginProtocol in requestJudgeLoginRet.
     */
    private static void handleJudgeLoginInfo(UserInfo ret, JSONObject customParams) {
        if (ret == null) {
            return;
        }
        if (customParams == null) {
            notifyLoginResult(ret);
            return;
        }
        // A missing judge_login_info means no instructions, so the result is reported as it
        // stands.
        JSONObject jsonObject = customParams.optJSONObject("judge_login_info");
        if (jsonObject == null) {
            notifyLoginResult(ret);
        } else {
            handleJudgeLoginRet(ret, jsonObject, 1);
        }
    }

    /**
     * Asks the server to judge a successful action 111 or 112 login; a null response, a non-zero
     * "result" or a request failure all report the unchanged result.
     */
    private static void requestJudgeLoginRet(final UserInfo ret) {
        Logger.debug("WGASdkLogin", "requestJudgeLoginRet");
        if (ret == null) {
            Logger.error("WGASdkLogin", "requestJudgeLoginRet ret == null");
            return;
        }
        // Any other result skips the request and is reported directly.
        if (ret.errorCode == 0 && (ret.action == 112 || ret.action == 111)) {
            Logger.debug("WGASdkLogin", "JudgeLoginProtocol");
            new JudgeLoginProtocol(SdkUtils.getAppId(SdkPlatform.getContext()), SdkUtils.getAppKey(SdkPlatform.getContext()), ret.token, ret.railGameId).send(new ProtocolCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (jsonObject == null) {
                        Logger.error("WGASdkLogin", "JudgeLoginProtocol onSuccess jsonObject == null");
                        LoginManager.notifyLoginResult(ret);
                    } else if (jsonObject.optInt("result") != 0) {
                        Logger.error("WGASdkLogin", "JudgeLoginProtocol onSuccess result = " + jsonObject.optInt("result") + " msg = " + jsonObject.optString("msg"));
                        LoginManager.notifyLoginResult(ret);
                    } else {
                        // Position 1 marks instructions that come from the login judgement.
                        LoginManager.handleJudgeLoginRet(ret, jsonObject, 1);
                    }
                }

                @Override
                public void onFail(int errCode, String errMsg) {
                    Logger.error("WGASdkLogin", "JudgeLoginProtocol onFail errCode = " + errCode + " errMsg = " + errMsg);
                    LoginManager.notifyLoginResult(ret);
                }
            });
            return;
        }
        Logger.error("WGASdkLogin", "requestJudgeLoginRet onLoginRetNotify_fianl");
        notifyLoginResult(ret);
    }

    /**
     * Reached only from handleLoginResult for action 111; any reply other than have_permission ==
     * 0 continues to the judgement request, and so does a failed request.
     */
    private static void checkPermission(final UserInfo ret) {
        Logger.debug("WGASdkLogin", "CheckPermission");
        if (ret == null) {
            Logger.error("WGASdkLogin", "CheckPermission == null");
            return;
        }
        if (ret.errorCode == 0 && (ret.action == 112 || ret.action == 111)) {
            Logger.debug("WGASdkLogin", "JudgeLoginProtocol");
            // The request sends only the login token; the reply fields read below are
            // have_permission, ret_code and error_description.
            new CheckPermissionProtocol(ret.token).send(new ProtocolCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (jsonObject == null) {
                        Logger.error("WGASdkLogin", "JudgeLoginProtocol onSuccess jsonObject == null");
                        LoginManager.requestJudgeLoginRet(ret);
                    } else if (!jsonObject.has("have_permission")) {
                        Logger.error("WGASdkLogin", "JudgeLoginProtocol onSuccess have_permission == null");
                        LoginManager.requestJudgeLoginRet(ret);
                    } else if (jsonObject.optInt("have_permission") != 0) {
                        Logger.error("WGASdkLogin", "JudgeLoginProtocol onSuccess result = " + jsonObject.optInt("result") + " msg = " + jsonObject.optString("msg"));
                        LoginManager.requestJudgeLoginRet(ret);
                    } else {
                        // Only an explicit have_permission of 0 blocks the login: the server's
                        // ret_code and description replace the result's code and message, the
                        // result is reported, and then the session is logged out.
                        ret.errorCode = jsonObject.optInt("ret_code");
                        ret.errorMessage = jsonObject.optString("error_description");
                        LoginManager.notifyLoginResult(ret);
                        LoginManager.logout("", "", false);
                    }
                }

                @Override
                public void onFail(int errCode, String errMsg) {
                    Logger.error("WGASdkLogin", "JudgeLoginProtocol onFail errCode = " + errCode + " errMsg = " + errMsg);
                    LoginManager.requestJudgeLoginRet(ret);
                }
            });
            return;
        }
        Logger.error("WGASdkLogin", "onLoginRetNotify_ onLoginRetNotify_fianl");
        notifyLoginResult(ret);
    }

    /**
     * Privileges go to the observer and to invokeNotifyCallback on the main thread; a privilege
     * array of ["a","b"] arrives as a String[] of length 2.
     */
    private static void dispatchPrivileges(final String[] privileges) {
        if (privileges == null) {
            Logger.error("WGASdkLogin", "onPrivilege_ privileges = " + privileges);
        } else {
            MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.error("WGASdkLogin", "onPrivilege_ " + privileges);
                    if (LoginManager.observer != null) {
                        LoginManager.observer.onPermissions(privileges);
                    }
                    LoginManager.invokeNotifyCallback(CallbackNames.privilegeCallback, privileges, 0, "success", 0);
                }
            });
        }
    }

    /**
     * Applies a batch of server instructions; when ret is non-null, the observer gets the login
     * result once, after the last instruction, or after an instruction's web page closes.
     */
    private static void handleJudgeLoginRet(UserInfo ret, JSONObject jsonObject, int position) {
        Logger.debug("WGASdkLogin", "handleJudgeLoginRet ret = " + ret + " jsonObject = " + jsonObject);
        if (jsonObject == null) {
            Logger.error("WGASdkLogin", "handleJudgeLoginRet jsonObject == null");
            if (ret != null) {
                notifyLoginResult(ret);
                return;
            }
            return;
        }
        // A missing key gives null, a null JSON gives an early return, and trace_id defaults to an
        // empty string in every report.
        JSONArray instructions = jsonObject.optJSONArray("instructions");
        Logger.debug("WGASdkLogin", "instructions = " + instructions);
        String traceId = jsonObject.optString("trace_id");
        // An empty batch is treated as no instructions, and so is a single null entry; [null]
        // reports ret directly, while [null, {...}] goes on to the loop.
        if (instructions == null || instructions.length() <= 0 || (instructions.length() == 1 && instructions.optJSONObject(0) == null)) {
            Logger.debug("WGASdkLogin", "instructions == null || instructions.length() <= 0 ret = " + ret);
            if (ret != null) {
                notifyLoginResult(ret);
                return;
            }
            return;
        }
        // Instructions without a pending login result (periodic checks) are only reported and dispatched.
        if (ret == null) {
            // Uses the current result from getLoginResult, not a pending one; without a current
            // result the whole batch is dropped unreported.
            UserInfo loginRet = getLoginResult();
            if (loginRet != null) {
                for (int n = 0; n < instructions.length(); n++) {
                    JSONObject instructionJson = instructions.optJSONObject(n);
                    NoticeInfo instruction = NoticeInfo.fromJson(instructionJson);
                    BaseProtocol protocol = new ReportExecuteProtocol(loginRet.openId, instruction.ruleName, traceId, loginRet.token, loginRet.railGameId);
                    protocol.send(null);
                    // position tells observers where the instruction came from: 1 for login
                    // judgement, 2 for timing ticks, 3 for the logout report.
                    instruction.count = position;
                    dispatchInstruction(instruction);
                }
                return;
            }
            return;
        }
        // ret is a single object shared by the whole batch, so an error code set by one
        // instruction is still in place when a later one reports it.
        for (int index = 0; index < instructions.length(); index++) {
            // Only the last index reports the result, so a batch of three calls notifyLoginResult
            // at most once, from index 2.
            boolean isLast = index == instructions.length() - 1;
            JSONObject instructionJson = instructions.optJSONObject(index);
            Logger.debug("WGASdkLogin", "instruction = " + instructionJson + " curactivity = " + SdkPlatform.getCurrentActivity());
            if (instructionJson != null) {
                NoticeInfo instruction = NoticeInfo.fromJson(instructionJson);
                BaseProtocol protocol = new ReportExecuteProtocol(ret.openId, instruction.ruleName, traceId, ret.token, ret.railGameId);
                // Each instruction is reported with its rule name and trace_id and dispatched to
                // the observer before its type is acted on, whatever the type turns out to be.
                protocol.send(null);
                instruction.count = position;
                dispatchInstruction(instruction);
                // Type 1 shows its message only; type 2 shows it and also fails the login; type 3
                // opens a page; any other type only reports on the last index.
                switch (instruction.type) {
                    case 1:
                    case 2:
                        if (instruction.type == 1) {
                            if (SdkPlatform.getCurrentActivity() != null && toastEnabled) {
                                Toast toast = Toast.makeText(SdkPlatform.getCurrentActivity(), instruction.message, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            if (SdkPlatform.getCurrentActivity() != null && toastEnabled) {
                                Toast toast = Toast.makeText(SdkPlatform.getCurrentActivity(), instruction.message, Toast.LENGTH_LONG);
                                toast.show();
                            }
                            // Type 2 turns the shared result into error 800002 and logs out at
                            // once; later instructions in the batch still run, and the failure is
                            // reported on the last index.
                            ret.errorCode = 800002;
                            ret.errorMessage = "登录失败";
                            logout("", "", false);
                        }
                        // For types 1 and 2, return stops the loop only on the last index, where
                        // it ends anyway.
                        if (isLast) {
                            notifyLoginResult(ret);
                            return;
                        }
                        break;
                    case 3:
                        String url = instruction.url;
                        // An empty URL opens no page; the loop goes on to the next instruction.
                        if (TextUtils.isEmpty(url)) {
                            Logger.debug("WGASdkLogin", "InstructionType_OpenUrl empty");
                            if (isLast) {
                                notifyLoginResult(ret);
                                return;
                            }
                            break;
                        }
                        // The modal is copied into a final because the web callback runs later,
                        // after the loop has moved on.
                        final int instructModal = instruction.modal;
                        // The page runs asynchronously, so the loop carries on; for a type-3
                        // instruction at the last index, the login result waits for this callback.
                        WGAWebActivity.launch(url, new ResultCallback() {
                            @Override
                            public void onNotice(NoticeInfo notice) {
                            }

                            @Override
                            public void onBaseRet(BaseInfo result) {
                                // Only a successful action 411 notice counts as the page closing;
                                // modal 1 re-runs the judgement, and any other modal reports the
                                // result if this was the last instruction.
                                if (result != null && result.errorCode == 0 && result.action == 411) {
                                    if (instructModal == 1) {
                                        LoginManager.handleJudgeLoginInstructions(ret, isLast);
                                    } else if (isLast) {
                                        LoginManager.notifyLoginResult(ret);
                                    }
                                }
                            }

                            @Override
                            public void onLoginResult(UserInfo result) {
                            }

                            @Override
                            public void onPermissions(String[] permissions) {
                            }
                        });
                        break;
                    default:
                        // Unrecognized types still count toward the last-instruction report, so a
                        // batch ending in one still notifies the observer.
                        if (isLast) {
                            notifyLoginResult(ret);
                        }
                        break;
                }
            }
        }
    }

    // Re-runs the login judgement after the web page closes; a modal instruction of 1 still blocks the login.
    private static void handleJudgeLoginInstructions(final UserInfo ret, final boolean isLast) {
        // Sends the same app id, app key, token and game id as requestJudgeLoginRet; when isLast
        // is false, no branch here reports the result.
        new JudgeLoginProtocol(SdkUtils.getAppId(SdkPlatform.getContext()), SdkUtils.getAppKey(SdkPlatform.getContext()), ret.token, ret.railGameId).send(new ProtocolCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (jsonObject == null) {
                    if (isLast) {
                        LoginManager.notifyLoginResult(ret);
                    }
                } else if (jsonObject.optInt("result") != 0) {
                    if (isLast) {
                        LoginManager.notifyLoginResult(ret);
                    }
                } else {
                    // The same emptiness test as handleJudgeLoginRet: missing, empty or a single
                    // null entry means the login passes.
                    JSONArray instructions = jsonObject.optJSONArray("instructions");
                    if (instructions == null || instructions.length() <= 0 || (instructions.length() == 1 && instructions.optJSONObject(0) == null)) {
                        Logger.debug("WGASdkLogin", "instructions == null || instructions.length() <= 0 ret = " + String.valueOf(ret));
                        if (isLast) {
                            LoginManager.notifyLoginResult(ret);
                            return;
                        }
                        return;
                    }
                    for (int i = 0; i < instructions.length(); i++) {
                        JSONObject instructionJson = instructions.optJSONObject(i);
                        // The scan stops at the first entry that is null or has no "modal", so a
                        // modal-1 entry placed after one of those is never seen.
                        if (instructionJson == null || !instructionJson.has("modal")) {
                            break;
                        }
                        int modal = instructionJson.optInt("modal");
                        // The first modal-1 entry fails the result with 800002; for example
                        // [{"modal":0},{"modal":1}] fails on the second entry, and only when
                        // isLast is true is the result reported and the session logged out.
                        if (modal == 1) {
                            ret.errorMessage = "登录失败，请实名认证";
                            ret.errorCode = 800002;
                            if (isLast) {
                                LoginManager.notifyLoginResult(ret);
                                LoginManager.logout("", "", false);
                                return;
                            }
                            return;
                        }
                    }
                    // No modal-1 entry was found before the scan ended, so the login is reported
                    // with its current code.
                    if (isLast) {
                        LoginManager.notifyLoginResult(ret);
                    }
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                if (isLast) {
                    LoginManager.notifyLoginResult(ret);
                }
            }
        });
    }

    /**
     * Stopping first keeps repeated successful logins from leaving more than one check task
     * queued; the first check runs after checkSpan seconds.
     */
    private static void startLoginCheck() {
        stopLoginCheck();
        MainHandler.getHandler().postDelayed(checkLoginTask, checkSpan * 1000);
    }

    /**
     * Removes only a pending run; a CheckUserLoginProtocol request already sent still delivers its
     * callback.
     */
    private static void stopLoginCheck() {
        MainHandler.getHandler().removeCallbacks(checkLoginTask);
    }

    // Periodically re-validates the current login and reschedules itself with the server-provided span.
    static {
        checkLoginTask = new Runnable() {
            @Override
            public void run() {
                // Removing this and the field cancels the same instance, so each run leaves
                // exactly one pending copy after re-posting.
                MainHandler.getHandler().removeCallbacks(this);
                MainHandler.getHandler().removeCallbacks(LoginManager.checkLoginTask);
                LoginManager.checkLogin();
                // The delay uses checkSpan as it stands after checkLogin returns; a check_span
                // from the reply changes this delay only if the reply has already arrived, and
                // otherwise applies to the run after.
                MainHandler.getHandler().postDelayed(LoginManager.checkLoginTask, LoginManager.checkSpan * 1000);
            }
        };
    }

    /**
     * Runs a server validity check only for a successful result with a non-empty ticket that is
     * not refreshing; otherwise it logs and does nothing, while the task keeps rescheduling.
     */
    private static void checkLogin() {
        Logger.debug("WGASdkLogin", "checkLogin");
        final UserInfo ret = getLoginResult();
        if (ret != null && ret.errorCode == 0) {
            String ct = getLoginToken(ret);
            boolean isRefreshing = isRefreshing(ret);
            // getLoginToken returns an empty string for any channelId other than 1, 2 or 10000, so
            // those sessions are never checked.
            if (!TextUtils.isEmpty(ct) && !isRefreshing) {
                Logger.debug("WGASdkLogin", "CheckUserLoginProtocol");
                new CheckUserLoginProtocol(ret.openId, ct).send(new ProtocolCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        Logger.debug("WGASdkLogin", "CheckUserLoginProtocol onSuccess " + jsonObject);
                        if (jsonObject != null) {
                            // The span is adopted before the "error" test below, so even an error
                            // reply can change the interval; for example 60 gives 60000 ms between
                            // later checks.
                            int checkSpan = jsonObject.optInt("check_span");
                            if (checkSpan > 0) {
                                LoginManager.checkSpan = checkSpan;
                            }
                        }
                        if (jsonObject != null) {
                            String error = jsonObject.optString("error");
                            if (TextUtils.equals("error", error)) {
                                return;
                            }
                            // An is_valid that is absent or equal to 1 leaves the session alone;
                            // any other value sends action 119 with invalid_code, or -1 when it is
                            // missing.
                            if (jsonObject.has("is_valid") && jsonObject.optInt("is_valid") != 1) {
                                BaseInfo info = new BaseInfo();
                                info.action = 119;
                                info.errorMessage = jsonObject.has("invalid_msg") ? jsonObject.optString("invalid_msg") : "";
                                info.errorCode = jsonObject.has("invalid_code") ? jsonObject.optInt("invalid_code") : -1;
                                LoginManager.dispatchBaseRet(info);
                            }
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        Logger.error("WGASdkLogin", "onFail errCode = " + errCode + " errMsg = " + errMsg);
                    }
                });
                return;
            }
            Logger.error("WGASdkLogin", "TextUtils.isEmpty(ct) || isRefreshing " + isRefreshing + " " + ret);
            return;
        }
        Logger.error("WGASdkLogin", "loginRet == null");
    }

    private static void invokeNotifyCallback(String callbackName, Object ret, int result, String errMsg, int code) {
        Logger.debug("WGASdkLogin", "invokeNotifyCallback ret=" + ret);
    }

    /**
     * Installs one listener on each backend; both send results into handleLoginResult, and backend
     * notices go to dispatchBaseRet.
     */
    private static void registerCallbacks() {
        PrivaZaLogin.setAuthListener(new ProtocolListener() {
            @Override
            public void onError(BaseInfo ret) {
                LoginManager.dispatchBaseRet(ret);
            }

            @Override
            public void onLogin(UserInfo ret, JSONObject customParams) {
                LoginManager.handleLoginResult(ret, customParams);
            }
        });
        // Native results are converted with UserInfo.fromLoginResult before entering the same flow
        // as PrivaZa results.
        NativeLogin.setLoginListener(new LoginListener() {
            @Override
            public void onNotify(BaseResult result) {
                LoginManager.dispatchBaseRet(BaseInfo.fromBaseResult(result));
            }

            @Override
            public void onLoginResult(ThirdPartyLoginResult result, JSONObject customParams) {
                UserInfo ret = UserInfo.fromLoginResult(result);
                LoginManager.handleLoginResult(ret, customParams);
            }
        });
    }
}
