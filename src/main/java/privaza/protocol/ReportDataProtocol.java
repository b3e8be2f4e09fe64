/*
 * Builds the SDK report request: the constructor enriches the caller's Properties with app, build,
 * launch and login details, and getBody flattens those properties into a JSON string sent as the
 * mta field of a POST to the sdk_report proxy path. Every property key and value is turned to text
 * on the way out, so numbers and the nested version object arrive as strings inside that string. A
 * null Properties skips the enrichment and yields an empty mta object.
 */
package privaza.protocol;

import android.text.TextUtils;

import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.BaseProtocol;
import app.auth.UrlConfig;
import app.util.Logger;
import app.util.SdkUtils;
import sdk.privaza.LoginManager;
import sdk.privaza.SdkPlatform;
import sdk.privaza.UserInfo;

public class ReportDataProtocol extends BaseProtocol {

    private String reportType;
    private Properties properties;
    private String mid;
    private String railGameId;

    public ReportDataProtocol(String reportType, Properties properties, String mid, String railGameId) {
        this.reportType = reportType;
        // buildProperties writes into the very object passed in and returns it, so the caller's
        // Properties is changed too.
        this.properties = buildProperties(properties);
        this.mid = mid;
        this.railGameId = railGameId;
    }

    private Properties buildProperties(Properties properties){
        // With null properties nothing is added, and getMtaParams later yields "{}".
        if(properties != null){
            // Properties is a Hashtable and refuses null values, so the "" + prefix keeps these
            // entries from throwing on a null lookup.
            properties.put("privaza_sdk_appid", "" + SdkUtils.getAppId(SdkPlatform.getContext()));
            properties.put("privaza_sdk_appkey", "" + SdkUtils.getAppKey(SdkPlatform.getContext()));
            // Stored as Integer objects; getMtaParams sends them as "300010001" and "0".
            properties.put("privaza_sdk_version", 300010001);
            properties.put("msdk_gameid", 0);

            JSONObject version = new JSONObject();
            try{
                version.put("GCloudCore", "1.0.00.1199");
                version.put("MSDKCore", "5.3.000.4760");
                version.put("MSDKQQ", "5.3.000.474");
                version.put("MSDKWeChat", "5.3.000.4747");
                version.put("MSDKWebView", "5.3.000.4760");
                version.put("TDM", "1.3.000.541");
                // The nested object is stored as is and later stringified, so mta carries its JSON
                // text as a string value.
                properties.put("msdk_version", version);
            }catch(JSONException e){
                e.printStackTrace();
            }

            properties.put("system", "android");

            properties.put("timestamp", "" + System.currentTimeMillis());


            properties.put("install_from", SdkUtils.getChannel(SdkPlatform.getContext()));

            String launchFrom = SdkPlatform.getLaunchFrom();
            // A null or empty launch source becomes "unknow".
            properties.put("launch_from", TextUtils.isEmpty(launchFrom) ? "unknow":launchFrom);
            properties.put("appBuild", SdkUtils.getVersionCode(SdkPlatform.getContext()));
            properties.put("appVersion", SdkUtils.getVersionName(SdkPlatform.getContext()));
            properties.put("appPackageName", SdkUtils.getPackageName(SdkPlatform.getContext()));
            String appName = SdkUtils.getAppName(SdkPlatform.getContext());
            properties.put("appName", appName);

            UserInfo loginResult = LoginManager.getLoginResult();
            // Without a login result all three user fields are set to empty strings.
            if(loginResult != null){
                properties.put("user_openid", "" + loginResult.openId);
                properties.put("user_railid", "" + loginResult.uid);
                properties.put("regChannelDis", "" + loginResult.regChannelDis);
            }else{
                properties.put("user_openid", "");
                properties.put("user_railid", "");
                properties.put("regChannelDis", "");
            }
            // login_type alone is filled only when absent; the other keys written here overwrite
            // any caller value under the same name.
            if(!properties.containsKey("login_type")){
                if(loginResult != null) {
                    properties.put("login_type", "" + loginResult.channel);
                }else{
                    properties.put("login_type", "");
                }
            }

            properties.put("custom_channel", "" + SdkPlatform.getChannelName());
            properties.put("apk_channel", "" + SdkPlatform.getApkChannel());
        }
        return properties;
    }

    private JSONObject getMtaParams(){
        JSONObject jsonObject = new JSONObject();
        if(properties != null) {
            Set<Map.Entry<Object, Object>> entries = properties.entrySet();
            // Each key and value is converted with "" +, so the resulting JSON holds only strings.
            for (Map.Entry entry : entries) {
                try {
                    jsonObject.put("" + entry.getKey(), "" + entry.getValue());
                } catch (JSONException e) {

                }
            }
        }
        return jsonObject;
    }

    @Override
    public URL getUrl() {
        try {
            return new URL(UrlConfig.getBaseUrl() + "/api/mobile/lua/proxy/index/mwg_report_svr/sdk_report");
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }


    @Override
    public String getMethod() {
        return "POST";
    }


    @Override
    public JSONObject getBody() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("report_type", reportType);
            obj.put("report_subject_id", "PrivaZaOpenSDK");
            obj.put("view_time", 0);
            // mta is the JSON text of the properties, such as {"system":"android",...}, not a
            // nested object.
            obj.put("mta", getMtaParams().toString());
            // mid and railGameId go in unwrapped, so a null omits the key.
            obj.put("mid", mid);
            obj.put("rail_gameid", railGameId);
            obj.put("pos", 0);
            obj.put("from", 0);
            Logger.debug("ReportDataProtocol", "postbody = " + obj);
            return obj;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
