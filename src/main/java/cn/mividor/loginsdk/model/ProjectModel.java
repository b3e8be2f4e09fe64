/*
 * Builds signed parameter maps for the SDK's server calls and passes them to HttpHelper.sendHttp,
 * which posts them on a background thread and reports the reply to the given PhoneListener. Each
 * load method fills a new map with device_id, app_id and any call-specific fields. getSign then
 * adds a timestamp, signs the map prefixed by an action string using CommonParameters.APPKEY, and
 * adds the sign and sign_type fields. The action string only feeds the signature; the target URL
 * is written separately in each call.
 */
package cn.mividor.loginsdk.model;

import android.content.Context;

import cn.mividor.loginsdk.common.CommonParameters;
import cn.mividor.loginsdk.listener.PhoneListener;
import cn.mividor.loginsdk.net.HttpHelper;
import cn.mividor.loginsdk.utils.ProjectUtils;

import java.util.HashMap;

/**
 * 项目功能请求网络
 */
public class ProjectModel {
	
	private Context context;

	public ProjectModel(Context context){
		this.context = context;
	}
	
	public ProjectModel(){}
	
	/**
	 * Changes and returns the same map. It first adds a Unix timestamp in seconds (1234567 ms
	 * becomes "1234"), then signs the action followed by ProjectUtils.signString of the current
	 * entries. Because sign and sign_type are added after signing, they are not part of the signed
	 * text, and neither is anything put into the map after this call.
	 */
	private HashMap<String,String> getSign(HashMap<String,String> hashMap,String action){
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		hashMap.put("timestamp", timestamp);
		
		//获取字符串签名
		String signText = ProjectUtils.signString(hashMap);
		//获取签名
		String signValue = ProjectUtils.sign(action + signText, CommonParameters.APPKEY, "UTF-8");
		hashMap.put("sign", signValue);
		hashMap.put("sign_type", "MD5");
		return hashMap;
	}
	
	/**
	 * 请求 当满足更新条件时手机自带的浏览器会自动跳转到 登陆游戏适配器下载页面的地址，也就是登陆游戏APP 下载的地址
	 */
	public  void  loadDownLoadGytApp(PhoneListener<String> listener){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("device_id", CommonParameters.DEVICE_ID);
		params.put("app_id",CommonParameters.APPID);
		// getSign returns params itself, so putAll copies the map onto itself; the signature
		// covers exactly the entries put above.
		params.putAll(getSign(params, CommonParameters.END_DOWNLOAD_URL));
		HttpHelper.sendHttp("http://api.platform.example/oauth2/downloadInfo", params, listener);
	}
	
	/**
	 * 请求 用户程序与登陆游戏APP 是否同源 - 验签
	 */
	public  void  loadVerificationChannelInfo(PhoneListener<String> listener){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("device_id", CommonParameters.DEVICE_ID);
		params.put("app_id",CommonParameters.APPID);
		params.putAll(getSign(params, CommonParameters.CHANNEL_VERIFICATION_URL));
		HttpHelper.sendHttp("http://api.platform.example/oauth2/appverify", params, listener);
	}
	
	/**
	 * 请求 登陆游戏APP 是否需要更新,获取用户程序版本信息  
	 */
	public  void  loadVersionUpdate(String version,PhoneListener<String> listener){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("device_id", CommonParameters.DEVICE_ID);
		params.put("app_id",CommonParameters.APPID);
		// The version check adds the caller's version and a fixed OS type, and both are signed.
		params.put("app_version", version);
		params.put("os_type", "android");
		params.putAll(getSign(params, CommonParameters.UPGRADE_URL));
		HttpHelper.sendHttp("http://api.platform.example/oauth2/upgrade", params, listener);
	}
	
	/**
	 * 请求 用户程序,登陆游戏APP 是否需要更新,获取用户程序版本信息  
	 */
	public  void  loadVersionUserStatus(String version,String sdkVersion,PhoneListener<String> listener){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("device_id", CommonParameters.DEVICE_ID);
		params.put("app_id",CommonParameters.APPID);
		params.put("app_version", version);
		params.put("os_type", "android");
		params.put("sdk_version", sdkVersion);
		// The signed text here starts with a literal path ending in "?" instead of a
		// CommonParameters constant.
		params.putAll(getSign(params, "/oauth2/GyyxAppVerify?"));
		HttpHelper.sendHttp("http://api.platform.example/oauth2/GyyxAppVerify", params, listener);
	}
}
