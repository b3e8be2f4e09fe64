/*
 * Holds SDK-wide values as static fields. The mutable fields stay null until loginGytApp fills
 * them, and each login overwrites them. The constants name the client app's package and entry
 * activity, plus passport endpoints in both full and path-only forms.
 */
package cn.mividor.loginsdk.common;

/**
 * <p>该类只是声明Sdk所需要的基本元素<BR></>
 */
public class CommonParameters {
    /**
     * Shared by every caller in the process, so a second login with other values replaces the
     * first.
     */
    public static  String  QRID;// 通行证备案渠道号
    public static  String LOGIN_TYPE;// 通行证登录方式
    public static   String APPID;//通行证申请或分配的appid
    public static  String APPKEY;// 通行证申请或分配的app key
    /**
     * The adapter always assigns "0" here.
     */
    public static  String DEVICE_ID;//设备标识
    public final static String SDK_VERSION = "1.0.0";//SDK的版本
    /**
     * Used both for the install check and for the explicit launch component.
     */
    public final static String GYT_PACKNAME="cn.mividor.phonekey";//客户端应用包名
    public final static String GYT_CLASSNAME_STRING="cn.mividor.phonekey.view.activity.SplashActivity";//客户端应用入口类名

    /**
     * 获取用户版本状态
     */
    public final static String VERSION_USER_STATUS_URL = "http://api.passport.example/oauth2/AppUserVerify";
    /**
     * 版本更新检测口
     * */
    public final static String VERSION_UPDATE_URL = "http://api.passport.example/oauth2/upgrade";
    /**地址校验*/
    public final static String VERIFICATION_URL = "http://api.passport.example/oauth2/appverify";
    /** SDK获取下载链接URL*/
    public  static final String XMS_DOWNLOAD_URL="http://api.passport.example/oauth2/downloadInfo";

    /**
     * 供拼接的服务器路径
     */

    /**
     * 获取用户版本状态
     */
    public  static final String CHANNEL_VERSION_USER_URL = "/oauth2/AppUserVerify?";
    /**
     * 版本更新检测口
     * */
    public  static final String UPGRADE_URL = "/oauth2/upgrade?";
    /**地址校验*/
    public  static final String CHANNEL_VERIFICATION_URL = "/oauth2/appverify?";
    /** SDK获取下载链接URL*/
    public  static final String END_DOWNLOAD_URL = "/oauth2/downloadInfo?";
}
