/*
 * Drives the install, update and download flows for the login-game app. It calls ProjectModel and
 * routes each server reply to the GytPlatformAdapter singleton. personDownLoadApp and
 * downloadNewVersionApp fetch a download link and give it to the adapter to start the download
 * service. programAppInstallSituation first checks whether the app is installed, then asks the
 * server whether the installed version and the SDK version are accepted, and opens the app,
 * upgrades it or reports an error. All listener callbacks arrive on HttpHelper's worker thread, so
 * the adapter methods run off the main thread.
 */
package cn.mividor.loginsdk.presenter;

import android.content.Context;

import cn.mividor.loginsdk.GytPlatformAdapter;
import cn.mividor.loginsdk.common.CommonParameters;
import cn.mividor.loginsdk.listener.PhoneListener;
import cn.mividor.loginsdk.model.ProjectModel;
import cn.mividor.loginsdk.utils.Logger;
import cn.mividor.loginsdk.utils.ProjectUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GytPlatformPresenter extends BasePresenter {
	private ProjectModel projectModel;
	private Context mContext;

	public GytPlatformPresenter(Context context) {
		super(context);
		this.mContext = context;
		// The model is built in the constructor, so every flow below can use it right away.
		projectModel = new ProjectModel(context);
	}
	/**
	 * 个人用户下载游戏
	 */
	public void personDownLoadApp(){
		projectModel.loadDownLoadGytApp(new PhoneListener<String>(){
			@Override
			public void onSuccess(String results) {
				if (results == null) {
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(results);
					// The link is read from the data field; if it is missing, optString gives an
					// empty string, and that empty link is still passed on.
					String downUrl = jsonObject.optString("data");
					Logger.i("downUrl : " + downUrl);
					GytPlatformAdapter.getInstance().startToQbzDownloadServer(downUrl);
				} catch (JSONException e) {
					// A parse failure is only printed, and no adapter method is called.
					e.printStackTrace();
				}
			}

			@Override
			public void onFail(String message) {
				GytPlatformAdapter.getInstance().downLoadFailed(message);
			}
		});
	}
	// 已安装app时校验版本，通过后直接打开app，否则下载app
	public void programAppInstallSituation(){
		// Only an installed app is version-checked; otherwise it is downloaded fresh.
		if (GytPlatformAdapter.getInstance().appIsInstall()) {
			// 判断是否需要更新app
			String localVersion = ProjectUtils.getGyyxAppVersionName(context);
			String sdkVersion = CommonParameters.SDK_VERSION;
			projectModel.loadVersionUserStatus(localVersion,sdkVersion, new PhoneListener<String>() {
				
				@Override
				public void onSuccess(String results) {
					Logger.i("restResults : " + results.toString());
					// Success means the server accepted both versions, so the app is opened
					// directly.
					GytPlatformAdapter.getInstance().startToGytApp();
				}
				
				@Override
				public void onFail(String results) {
					try {
						// onFail gets either the server's JSON body or, for a non-200 response,
						// the string form of an empty RestResult. A string that isn't JSON lands
						// in the catch and shows the generic network message. For example,
						// {"error":"AppNeedUpgrade"} leads to downloadUpdateApp.
						JSONObject jsonObject = new JSONObject(results);
						String errorMessage = jsonObject.optString("error");
						if (errorMessage.equals("SDKNonsupport")) {
							// For SDKNonsupport the message text comes from the server's
							// error_message field.
							GytPlatformAdapter.getInstance().showErrorMessage(jsonObject.optString("error_message"));	
						} else if (errorMessage.equals("AppNeedUpgrade")) {
							GytPlatformAdapter.getInstance().downloadUpdateApp();
						} else {
							GytPlatformAdapter.getInstance().showErrorMessage("服务器发生错误，请检查网络，再进行尝试~");
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						Logger.i("error : " + e.getMessage());
						GytPlatformAdapter.getInstance().showErrorMessage("服务器发生错误，请检查网络，再进行尝试~");
					}
				}
			});
		}else{
			GytPlatformAdapter.getInstance().downLoadApp();
		}
	}
	
	/**
	 * 判断app是否需要更新
	 */
	public void downloadNewVersionApp(){
		// The installed app's version name is sent, so the server can decide whether an upgrade
		// link is needed.
		String version = ProjectUtils.getGyyxAppVersionName(context);
		projectModel.loadVersionUpdate(version, new PhoneListener<String>(){
			@Override
			public void onSuccess(String results) {
				if (results == null) {
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(results);
					// Here the link comes from download_url, unlike the data field used by
					// personDownLoadApp.
					String downLoadUrl = jsonObject.optString("download_url");
					Logger.i("downLoadUrl : " + downLoadUrl);
					
					GytPlatformAdapter.getInstance().startToQbzDownloadServer(downLoadUrl);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFail(String message) {
				GytPlatformAdapter.getInstance().downLoadFailed(message);
			}
		});
	}
}
