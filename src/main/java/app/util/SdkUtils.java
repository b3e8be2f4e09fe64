/*
 * Static helpers for app metadata, hashing, reflection, URL reads and registration-channel lookup.
 * Ids and keys come from manifest meta-data through readMetaData whenever the matching static
 * field is null, and the channel is computed once and kept in channel and channelLoaded.
 * fetchRegChannel ties these together: it serves a per-day JSON entry from CacheStore, or else
 * sends a ChannelRequest with the current channel and stores a successful reply tagged with
 * today's date. buildAgent, fetchRegChannel and getLastMonthChannel all read
 * AppContext.appContext, so that must be set first.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import org.json.JSONObject;

import app.prefs.CacheStore;
import app.auth.ChannelRequest;
import app.auth.ProtocolCallback;

public abstract class SdkUtils {
    /**
     * Overrides for the meta-data lookups; while a field is null, its getter reads the manifest
     * again on every call.
     */
    private static String wxAppId;
    private static String qqAppId;
    private static String appId;
    private static String appKey;
    private static String channel = "";
    /**
     * Set once getChannel runs with a non-null Context; after that, channel is returned unchanged.
     */
    private static boolean channelLoaded;

    public static boolean hasPackage(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty() || context == null) return false;
        PackageInfo info;
        try {
            // A missing package makes getPackageInfo throw NameNotFoundException, which is turned
            // into false.
            info = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            info = null;
        }
        return info != null;
    }

    private static String md5Hex(byte[] data) {
        char[] hex = "0123456789abcdef".toCharArray();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data);
            byte[] hash = digest.digest();
            int len = hash.length;
            char[] result = new char[len * 2];
            int idx = 0;
            // Each digest byte becomes two lowercase hex digits, high nibble first. The mask after
            // the shift drops the sign bits of a negative byte, so 0xA3 gives "a3", and a 16-byte
            // MD5 gives 32 characters.
            for (int i = 0; i < len; i++) {
                byte b = hash[i];
                result[idx++] = hex[b >>> 4 & 0x0f];
                result[idx++] = hex[b & 0x0f];
            }
            return new String(result);
        } catch (Exception e) {
            return "";
        }
    }

    public static String buildAgent(String loginType, String regChannel, String userId) {
        // For example, loginType "qq", regChannel "r" and userId "42" give "qq-r-android-" +
        // channel + "-privaza_m_" + app id + "_42"; a null argument appears as the text "null".
        return loginType + "-" + regChannel + "-android-" + getChannel(AppContext.appContext) + "-privaza_m_" + getAppId(AppContext.appContext) + "_" + userId;
    }

    public static String getAppId(Context ctx) {
        return appId == null ? readMetaData(ctx, "wga_appid") : appId;
    }

    public static String getAppKey(Context ctx) {
        return appKey == null ? readMetaData(ctx, "wga_app_key") : appKey;
    }

    /**
     * Resolves the label resource id from this package's info; any failure in the lookup is
     * printed and gives an empty string.
     */
    public static synchronized String getAppName(Context ctx) {
        if (ctx == null) return "";
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            int labelRes = pi.applicationInfo.labelRes;
            return ctx.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // Falls back to a fixed default channel and caches the result after the first call.
    public static String getChannel(Context ctx) {
        // A null Context returns empty without setting channelLoaded, so a later call that has a
        // Context still computes the channel.
        if (ctx == null) return "";
        if (channelLoaded) return channel;
        // channel starts out empty, so the first call with a Context stores the default.
        if (TextUtils.isEmpty(channel)) channel = "00000000";
        channelLoaded = true;
        return channel;
    }

    public static Object findEnumConstant(String name, Class enumClass) {
        // Matches toString() ignoring case and returns the first hit, so "red" finds a constant
        // that prints as RED; no match gives null.
        for (Object constant : enumClass.getEnumConstants()) {
            if (constant.toString().equalsIgnoreCase(name)) return constant;
        }
        return null;
    }

    private static String readMetaData(Context ctx, String key) {
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            // Values of any type become text by concatenation, so an integer 123 becomes "123"; a
            // missing key or any lookup failure gives an empty string.
            return info.metaData.get(key) == null ? "" : "" + info.metaData.get(key);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPackageName(Context ctx) {
        // Concatenation makes the result non-null text.
        return ctx == null ? "" : "" + ctx.getPackageName();
    }

    public static String getQqAppId(Context ctx) {
        return qqAppId == null ? readMetaData(ctx, "qq_appid") : qqAppId;
    }

    // Returns the registration channel info, cached once per calendar day.
    public static void fetchRegChannel(final String accessToken, final String openId, final ProtocolCallback callback) {
        Logger.debug("getRegChannelJson", "getRegChannelJson");
        // The day stamp is year_month_day without padding; Calendar.MONTH starts at zero, hence
        // the +1. The stamp changes at local midnight, which makes older cache entries stale.
        final String cacheDay = Calendar.getInstance().get(Calendar.YEAR) + "_" + (Calendar.getInstance().get(Calendar.MONTH) + 1) + "_" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // The key includes openId and the debug flag, so each user, and debug and non-debug runs,
        // keep separate entries.
        String cacheKey = "REGCHANNEL_JSON_KEY_" + openId + "_" + FeatureFlags.debugEnabled;
        // If the store returns null, concatenation yields the text "null". JSONObject rejects it,
        // so a missing entry falls through to the request just like a malformed one.
        String cacheJson = "" + CacheStore.getObject(AppContext.appContext, cacheKey, String.class);
        try {
            JSONObject obj = new JSONObject(cacheJson);
            // Only an entry stamped with today's date is served, and the caller receives it
            // including its cache_day field.
            if (TextUtils.equals(cacheDay, obj.optString("cache_day"))) {
                if (callback != null) callback.onSuccess(obj);
                Logger.debug("getRegChannelJson", "cacheJson = " + cacheJson);
                return;
            }
        } catch (Exception ignored) {
        }
        Logger.debug("getRegChannelJson", "GetChannelInfoProtocol");
        String channel = getChannel(AppContext.appContext);
        new ChannelRequest(accessToken, channel).send(new ProtocolCallback() {
            public void onFail(int code, String msg) {
                Logger.debug("getRegChannelJson", "GetChannelInfoProtocol onFail errCode = " + code + " errMsg = " + msg);
                if (callback != null) callback.onFail(code, msg);
            }

            public void onSuccess(JSONObject data) {
                Logger.debug("getRegChannelJson", "GetChannelInfoProtocol onSuccess = " + data);
                // A null reply, or one whose error field equals "error", is reported through
                // onFail(-1, "error") and is not cached.
                if (data != null && !TextUtils.equals("error", data.optString("error"))) {
                    // The caller is notified before cache_day is added, but it holds this same
                    // object, which gains that field right afterwards.
                    if (callback != null) callback.onSuccess(data);
                    try {
                        data.put("cache_day", cacheDay);
                    } catch (Exception ignored) {
                    }
                    // The reply is stored even if adding cache_day failed; such an entry never
                    // matches a day, so it is fetched again next time.
                    CacheStore.putObject(AppContext.appContext, cacheKey, data.toString());
                } else {
                    onFail(-1, "error");
                }
            }
        });
    }

    public static String getLastMonthChannel(JSONObject obj) {
        // A null object or an empty last_month_channel falls back to the current channel.
        String channel = obj != null ? obj.optString("last_month_channel") : "";
        if (TextUtils.isEmpty(channel)) channel = getChannel(AppContext.appContext);
        return channel;
    }

    public static String getVersionCode(Context ctx) {
        if (ctx == null) return "";
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // versionCode is rendered as decimal text, and any lookup failure gives an empty
            // string.
            return "" + pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getVersionName(Context ctx) {
        if (ctx == null) return "";
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getWxAppId(Context ctx) {
        return wxAppId == null ? readMetaData(ctx, "wx_appid") : wxAppId;
    }

    public static Object invokeStaticMethod(String className, String methodName, Class[] paramTypes, Object[] args) {
        try {
            Class clazz = Class.forName(className);
            // getDeclaredMethod finds only methods declared on that class itself, not inherited
            // ones.
            Method method = clazz.getDeclaredMethod(methodName, paramTypes);
            // For a static method the receiver argument is ignored. Any failure, including an
            // exception thrown by the method, is logged and gives null, and a void method also
            // gives null.
            return method.invoke(clazz, args);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("invokeMethod", e.toString());
            return null;
        }
    }

    public static boolean isTestEnvironment(Context ctx) {
        // Returns false for every Context, including null.
        return false;
    }


    public static String readUrl(String urlStr) {
        InputStream input = null;
        try {
            URL url = new URL(urlStr);
            input = url.openConnection().getInputStream();
            InputStreamReader reader = new InputStreamReader(input, "utf-8");
            BufferedReader buffered = new BufferedReader(reader);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = buffered.readLine()) != null) {
                // Each line gets a newline prefix, so lines "a" and "b" give "\na\nb", and any
                // non-empty result starts with a newline.
                sb.append("\n");
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a malformed URL or an I/O error, gives an empty string.
            return "";
        } finally {
            // Closing in finally releases the stream on both the success and the failure path.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static byte[] sha256(String data) {
        if (data == null) return null;
        // Characters outside US-ASCII are encoded as '?' before hashing.
        byte[] bytes = data.getBytes(Charset.forName("US-ASCII"));
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(bytes);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Without SHA-256 support, the unhashed ASCII bytes are returned instead of a digest.
            return bytes;
        }
    }

    // MD5 hex of characters 1..8 of prefix + number + secret + salt.
    public static byte[] buildSign(String prefix, int number, String secret) {
        StringBuffer buffer = new StringBuffer();
        if (prefix != null) buffer.append(prefix);
        buffer.append(number);
        buffer.append(secret);
        buffer.append("SIGN_SALT_PLACEHOLDER");
        // For example, prefix "ab", number 7 and secret "xyz" build "ab7xyzSIGN_SALT_PLACEHOLDER",
        // whose characters 1..8 are "b7xyzSIG". A null secret is appended as "null".
        String sign = md5Hex(buffer.toString().substring(1, 9).getBytes());
        // Returns the bytes of the 32-character hex text, not the raw 16-byte digest.
        return sign.getBytes();
    }
}
