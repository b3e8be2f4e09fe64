/*
 * Follows the app's activity lifecycle to know when the app is in front, which activity is current
 * and how it was launched, and sends periodic reports while it is in front. init must run first:
 * it stores the application context, registers the lifecycle callbacks, reads the APK channel and
 * starts optional modules found by reflection. The first started activity triggers onForeground,
 * which sends a report, starts the heartbeat loop on the main thread and, for a newly seen
 * activity, matches its intent against the launch config. The last stopped activity stops the
 * loop. A matched launch source is compared with the stored login result to ask the login manager
 * for a login or a user switch, and all of this state is static and shared.
 */
package sdk.privaza;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.nativelogin.ActivityHolder;
import app.nativelogin.NativeLogin;
import app.util.AppContext;
import app.util.CloudStorageCallback;
import app.util.Logger;
import app.util.SdkUtils;
import app.auth.ProtocolCallback;
import channel.ChannelReader;
import registry.ApiRegistry;
import privaza.protocol.ReportDataProtocol;
import pridalin.WgaBaseResp;

public abstract class SdkPlatform {
    
    /**
     * Public switch cleared by the lifecycle callback once any activity is created; nothing here
     * sets it back to true.
     */
    public static boolean enabled = true;
    private static boolean foreground;
    /**
     * Launch source fixed when the first activity is created; pullFrom is recomputed on every
     * front event.
     */
    private static String sLaunchFrom = "";
    private static String pullFrom = "";// 从那个app中被唤起
    private static String sChannelName = "";// 渠道名称
    private static String sApkChannel = "";// Apk渠道号
    private static Activity sCurrentActivity;
    
    /**
     * Maps each launch-source key to an object of intent-extra names and the values that identify
     * that source; the static block seeds three entries and may later swap in a downloaded set.
     */
    private static JSONObject sLaunchFromConfigJson = new JSONObject();
    private final static String sLaunchFromConfigUrl = "https://down.qq.com/qqtalk/privaza_app/android/sdk/config/v1.0.0/launchfrom.json";
    static {
        try {
            JSONObject gcJson = new JSONObject();
            gcJson.put("launchfrom", "sq_gamecenter");
            sLaunchFromConfigJson.put("QQ", gcJson);
        }catch (Exception e) {
        }
        
        try {
            JSONObject gcJson = new JSONObject();
            gcJson.put("wxobjectmessage_ext", "WX_GameCenter");
            sLaunchFromConfigJson.put("WeChat", gcJson);
        }catch (Exception e) {
        }
        
        try {
            JSONObject gcJson = new JSONObject();
            gcJson.put("launchfrom", "privaza_app_gamecenter");
            sLaunchFromConfigJson.put("PrivaZa", gcJson);
        }catch (Exception e) {
        }
        
        
        // Fetches the remote config off the main thread; a parsed result replaces the whole seeded
        // object rather than merging with it, while a parse error keeps the seeded entries.
        new Thread() {
            public void run() {
                String json = SdkUtils.readUrl(sLaunchFromConfigUrl);
                Logger.info("WGASdkPlatform", "sLaunchFromConfigUrl json = " + json);
                try {
                    sLaunchFromConfigJson = new JSONObject(json);
                }catch (JSONException e) {
                    Logger.warn("WGASdkPlatform", "" + e);
                }
            };
        }.start();
    }

    private final static ProtocolCallback reportCallback = new ProtocolCallback() {

        @Override
        public void onFail(int errCode, String errMsg) {
            Logger.info("WGASdkPlatform", "ReportDataProtocol onFail errCode = " + errCode + " errMsg = " + errMsg);

        }

        @Override
        public void onSuccess(JSONObject jsonObject) {
            // A positive report_span from the server becomes the new heartbeat interval in
            // seconds; zero, a negative value or a missing key keeps the current one.
            if(jsonObject != null && jsonObject.optInt("report_span") > 0) {
                reportSpan = jsonObject.optInt("report_span");
            }
            Logger.info("WGASdkPlatform", "ReportDataProtocol onSuccess jsonObject = " + jsonObject);
        }
    };

    private final static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Heartbeat on the main looper: it reports only while in front with a login result, yet always
     * reschedules itself, so the loop runs until onBackground removes it.
     */
    private final static Runnable reportRunnable = new Runnable() {
        @Override
        public void run() {
            UserInfo userInfo = LoginManager.getLoginResult();
            if(foreground && userInfo != null) {
                Properties properties = new Properties();
                ReportDataProtocol protocol = new ReportDataProtocol("200004", properties, userInfo.openId, userInfo.railGameId);
                protocol.send(reportCallback);
            }
            // Clearing pending copies before posting keeps at most one run queued; with the
            // default reportSpan of 30 the next run comes 30000 ms later.
            mainHandler.removeCallbacks(this);
            mainHandler.removeCallbacks(reportRunnable);
            mainHandler.postDelayed(reportRunnable, reportSpan * 1000);
        }
    };

    /**
     * A new intent may carry a new launch source, so it is checked against the login state with
     * create=false, which never changes sLaunchFrom.
     */
    public static void onNewIntent(Intent intent) {
        Logger.info("WGASdkPlatform", "onNewIntent intent = " + intent);
        handleFront(false, LoginManager.getLoginResult(), intent);
        NativeLogin.onNewIntent(intent);
    }
    
    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        NativeLogin.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * 渠道名称
     */
    public static void setChannelName(String name) {
        sChannelName = name;
    }

    /**
     * Returns the first config key whose object has any extra name with a matching string value in
     * the intent, or "" for a null intent or no match. Entries that are not JSON objects are
     * skipped. Since optString never returns null, an absent extra never matches. If several keys
     * match, the config's key order decides.
     */
    private static String findLaunchFrom(Intent intent) {
        if(intent == null) {
            return "";
        }
        if (sLaunchFromConfigJson != null) {
            for (Iterator<String> keys = sLaunchFromConfigJson.keys(); keys
                    .hasNext();) {
                String pkg = keys.next();
                String paramValue = sLaunchFromConfigJson.optString(pkg);
                try {
                    // optString yields the nested object's JSON text, which is parsed back into an
                    // object here.
                    JSONObject paramValueJson = new JSONObject(paramValue);
                    for (Iterator<String> paramKeys = paramValueJson.keys(); paramKeys
                            .hasNext();) {
                        String paramKey = paramKeys.next();
                        String expectedValue = paramValueJson.optString(paramKey);
                        if (TextUtils.equals(expectedValue,
                                intent.getStringExtra(paramKey))) {
                            return pkg;
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
        return "";
    }

    public static String getApkChannel() {
        return sApkChannel;
    }

    public static Context getContext() {
        return AppContext.appContext;
    }
    
    public static Activity getCurrentActivity() {
        return sCurrentActivity;
    }

    public static String getChannelName() {
        return sChannelName;
    }

    public static String getLaunchFrom() {
        return sLaunchFrom;
    }

    /**
     * create marks a newly seen activity; ret is the stored login result, compared with the launch
     * source to decide on a login request or a user switch.
     */
    private static void handleFront(boolean create, UserInfo ret,
            Intent intent) {
        // 是否QQ游戏大厅或微信游戏大厅或微游APP唤起
        pullFrom = findLaunchFrom(intent);
        Logger.info("WGASdkPlatform", "findPullFrom = " + pullFrom
                + " isMSDKEnable = "
                + SdkUtils.isTestEnvironment(AppContext.appContext));
        // Only a new activity seen while no activity hash is recorded sets sLaunchFrom; this runs
        // before onActivityResumed adds that activity's hash.
        if (create && sActivityHashcodes.size() == 0) {
            Logger.info("WGASdkPlatform", "update sLaunchFrom = "
                    + sLaunchFrom + " launchFrom = " + pullFrom);
            sLaunchFrom = pullFrom;
        }
        
        // 非微游和大厅唤起
        if (!TextUtils.equals(pullFrom, "PrivaZa")
                && !TextUtils.equals(pullFrom, "QQ")
                && !TextUtils.equals(pullFrom, "WeChat")) {
            // Launches from any other source, including none, need no login check.
            Logger.info("WGASdkPlatform", "onFront not login launchFrom = "
                    + pullFrom);
            return;
        }

        // 未登录
        if (ret == null || ret.errorCode != 0) {
            // A missing result or a nonzero errorCode counts as not logged in, so the launch
            // source is passed on as needing a login.
            Logger.info("WGASdkPlatform",
                    "ret == null || ret.retCode != WGASdkErrorCode.SUCCESS");
            LoginManager.notifyNeedLogin(pullFrom);
            return;
        }

        Logger.info("WGASdkPlatform", "local channel = " + ret.channel);
        // Logged in through a different channel than the launching source, so a user switch is
        // requested; a matching channel needs nothing.
        if (!TextUtils.equals(pullFrom, ret.channel)) {
            LoginManager.notifySwitchUser(pullFrom);
        }
    }

    
    
    public static void init(Application app) {
        Logger.debug("WGASdkPlatform", "init application=" + app);
        // Stored first because the later steps and getContext read this context.
        AppContext.appContext = app.getApplicationContext();
        
        // 开启activity生命周期监听
        app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        // Together with the unregister call above, a repeated init leaves a single registration,
        // so started activities are not counted twice.
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        
        if(!SdkUtils.isTestEnvironment(AppContext.appContext)) {
            ActivityHolder.register(app);
        }
        
        ApiRegistry.init(app, "com.tencent.privaza.opensdk");
        ApiRegistry.register(WgaBaseResp.class);

        
        // A null or empty channel is stored as "-1", so after init getApkChannel does not return
        // an empty string.
        String channel = ChannelReader.readChannel(AppContext.appContext);
        if (channel == null) {
            channel = "";
        }
        
        sApkChannel = channel;
        if(sApkChannel.length() == 0) {
            sApkChannel = "-1";
        }
        
        Logger.warn("WGASdkPlatform", "sApkChannel:" + sApkChannel);
        
        // Each optional module is looked up by name and its init invoked by reflection with the
        // class object as receiver; any Throwable, such as a missing class, is printed and the
        // next module is still tried.
        try {
            Class<?> wSDKCloudManagerClass = Class.forName("com.tencent.privaza.opensdk.cloudstorage.WeSDKCloudManager");
            Method init = wSDKCloudManagerClass.getDeclaredMethod("init", CloudStorageCallback.class);
            init.invoke(wSDKCloudManagerClass, new CloudStorageCallback(){
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
        
        try {
            Class<?> shareClass = Class.forName("com.tencent.privaza.opensdk.share.WeSDKShare");
            Method init = shareClass.getDeclaredMethod("init", String.class, String.class);
            init.invoke(shareClass, SdkUtils.getWxAppId(AppContext.appContext), SdkUtils.getQqAppId(AppContext.appContext));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        
        try {
            Class<?> sensitiveClass = Class.forName("com.tencent.privaza.opensdk.sensitive.WeSDKSensitive");
            Method init = sensitiveClass.getDeclaredMethod("init", String.class, String.class);
            init.invoke(sensitiveClass, SdkUtils.getWxAppId(AppContext.appContext), SdkUtils.getQqAppId(AppContext.appContext));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    public static void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        NativeLogin.onActivityResult(requestCode, resultCode, data);
    }
   

    private static void onBackground(Activity activity) {
        // Stops the heartbeat loop; it restarts on the next onForeground.
        mainHandler.removeCallbacks(reportRunnable);
        foreground = false;
    }

    private static void onForeground(Activity activity) {
        foreground = true;
        UserInfo userInfo = LoginManager.getLoginResult();
        Properties properties = new Properties();
        // Sent even before login, with empty IDs.
        ReportDataProtocol protocol = new ReportDataProtocol("200001", properties, userInfo != null ? userInfo.openId : "", (userInfo != null ? userInfo.railGameId : ""));
        protocol.send(reportCallback);
        mainHandler.removeCallbacks(reportRunnable);
        // Posted at once, so the first heartbeat does not wait reportSpan seconds.
        mainHandler.post(reportRunnable);
        // Hashes are added on resume, so an activity starting for the first time counts as new
        // here. Example: at launch the first activity's start brings the count to 1 with an empty
        // set, so create is true and sLaunchFrom is set; returning later with the same activity
        // finds its hash and skips handleFront.
        boolean create = !sActivityHashcodes.contains(activity.hashCode());
        Logger.info("WGASdkPlatform", "onFront activity = " + activity
                + " isNewCreate = " + create + " sActivityHashcodes.size = "
                + sActivityHashcodes.size());
        if (create) {
            handleFront(true, userInfo, activity.getIntent());
        }

    }

    private static int reportSpan = 30;
    /**
     * Hash codes of resumed, not yet destroyed activities; they tell a new activity from one
     * returning to the front.
     */
    private final static Set sActivityHashcodes = new HashSet();
    /**
     * Count of started but not yet stopped activities: going from 0 to 1 means foreground, from 1
     * to 0 means background.
     */
    private static int sForegroundActivities = 0;
    
    private final static Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (enabled) {
                enabled = false;
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            sActivityHashcodes.remove(activity.hashCode());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Resume marks the current activity and records its hash for later new-activity
            // checks.
            sCurrentActivity = activity;
            sActivityHashcodes.add(activity.hashCode());
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // first started activity: the app comes to the foreground
            sForegroundActivities ++;
            if(sForegroundActivities == 1) {
                onForeground(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Cleared only if the stopped activity is still current, so a stop that arrives after
            // another activity resumed keeps the newer one.
            if (sCurrentActivity == activity) {
                sCurrentActivity = null;
            }
            // last stopped activity: the app goes to the background
            sForegroundActivities --;
            if(sForegroundActivities == 0) {
                onBackground(activity);
            }
        }
    };

    private static String[] permissions = new String[]{
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static int sdkVersion = 1;
}
