/*
 * Links a host app to a separate client app for login. loginGytApp copies the credentials into
 * CommonParameters' static fields and registers one broadcast receiver on the application context.
 * It keeps the caller's listener and has a new presenter check whether the client app is
 * installed. A broadcast whose "result" extra is "success" reaches onSuccess, and any other value
 * reaches onFail. The launch, dialog and download methods cast the stored context to Activity, so
 * loginGytApp must have been given an Activity first. Error and download-failure reports are
 * posted to the main thread.
 */
package cn.mividor.loginsdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import cn.mividor.loginsdk.common.CommonParameters;
import cn.mividor.loginsdk.listener.PhoneListener;
import cn.mividor.loginsdk.model.ProjectModel;
import cn.mividor.loginsdk.presenter.GytPlatformPresenter;
import cn.mividor.loginsdk.service.DownloadServer;
import cn.mividor.loginsdk.utils.Logger;
import cn.mividor.loginsdk.utils.ProjectUtils;
import cn.mividor.loginsdk.utils.RHelper;
import cn.mividor.loginsdk.widget.MaterialDialog;

import java.io.File;

/**
 * GytPlatformAdapter类主要用于和客户端应用进行交互，提供调用客户端应用等方法供第三方平台使用。
 */
public class GytPlatformAdapter {
    /**
     * Built from the context on each loginGytApp call; nothing shown here reads it.
     */
    private ProjectModel model;
    /**
     * Created with the adapter, so the singleton holds the same receiver for its whole life, and
     * it is registered at most once per application context.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            if (b != null) {
                String result = b.getString("result");
                Logger.i("result : " + result);
                // Only the exact string "success" counts as success; any other value, such as
                // "cancel", goes to onFail.
                if (result.equals("success")) {
                    if (listener != null) {
                        listener.onSuccess(result);
                        // The toast is shown only when a listener is set, after the listener has
                        // been called.
                        Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (listener != null) {
                        listener.onFail(result);
                    }
                }
            }
        }
    };
    /*整个SDK平台的适配器*/
    private static GytPlatformAdapter platformAdapter = null;
    /*SDK访问的上下文environment*/
    private Context mContext;
    /**
     * Application context the receiver was registered on; it is compared on later logins to avoid
     * a second registration.
     */
    private Context receiverContext;
    private GytPlatformPresenter presenter;
    /**
     * Replaced on every loginGytApp call, so broadcasts and posted errors go to the most recent
     * caller.
     */
    private PhoneListener<String> listener;

    /**
     * 获取单例平台对象
     *
     * @return 平台适配器单例
     */
    public static GytPlatformAdapter getInstance() {
        // Created lazily on first call; later calls return the same object and its state.
        if (platformAdapter == null) {
            platformAdapter = new GytPlatformAdapter();
        }
        return platformAdapter;
    }

    /**
     * 此方法用于初始化一些数据参数
     *
     * @param context
     * @param appId
     * @param appKey
     * @param qrId
     * @param loginType
     */
    private void initParameterInfo(Context context, String appId, String appKey, String qrId, String
            loginType) {
        mContext = context;
        model = new ProjectModel(context);
        // Static fields shared across the SDK; startToGytApp reads them back when it builds the
        // launch intent.
        CommonParameters.APPID = appId;
        CommonParameters.APPKEY = appKey;
        // The device id is always reset to "0" here.
        CommonParameters.DEVICE_ID = "0";
        CommonParameters.QRID = qrId;
        CommonParameters.LOGIN_TYPE = loginType;

        // 注册广播接受器
        if (receiverContext == context.getApplicationContext()) return; // once: each answer reaches the listener once
        // Parameters above are still updated on a repeat login; only the registration below is
        // skipped.
        receiverContext = context.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        // The action is the host package name with "xms" appended. For example, a host package
        // com.example.game listens for com.example.gamexms.
        filter.addAction(context.getApplicationInfo().packageName + "xms");
        receiverContext.registerReceiver(myReceiver, filter);

    }

    /**
     * 初始化参数并检查客户端应用的安装情况
     *
     * @param context           调用的父Activity的environment
     * @param appId             申请的app_id
     * @param appKey            申请的app_key
     * @param qrId              平台申请分配的渠道编号
     * @param loginType         使用的登录方式
     * @param phoneListener
     */
    public void loginGytApp(Context context, String appId, String appKey, String qrId, String
            loginType, PhoneListener<String> phoneListener) {
        // Runs before the listener is set, so a broadcast arriving in between would reach the
        // previous listener.
        initParameterInfo(context, appId, appKey, qrId, loginType);
        this.listener = phoneListener;
        // 检查客户端应用安装情况
        presenter = new GytPlatformPresenter(context);
        // Uses a presenter made for this call; the download dialogs later call into this same
        // instance.
        presenter.programAppInstallSituation();
    }

    /**
     * 在主线程通过监听器统一提供错误提示。
     * @param message
     */
    public void showErrorMessage(final String message){
        // Posting to the main looper makes onFail run on the UI thread whatever thread reports the
        // error.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFail(message);
                }
            }
        });
    }

    /**
     * 跳转至客户端应用，并传递登录所需参数
     */
    public void startToGytApp() {
        Intent mIntent = new Intent();
        // Targets the client's entry activity by explicit package and class name, so an implicit
        // intent filter is not involved.
        ComponentName component = new ComponentName(
                CommonParameters.GYT_PACKNAME, CommonParameters.GYT_CLASSNAME_STRING);
        mIntent.setComponent(component);
        Bundle bundle = new Bundle();
        // The host package sent here is the same package the receiver's action is built from.
        bundle.putString("package_name", mContext.getApplicationInfo().packageName);
        bundle.putString("appid", CommonParameters.APPID);
        bundle.putString("appkey", CommonParameters.APPKEY);
        bundle.putString("qrid", CommonParameters.QRID);
        bundle.putString("login_type", CommonParameters.LOGIN_TYPE);
        // All login parameters travel in one Bundle under the key "xms".
        mIntent.putExtra("xms", bundle);
        // 启动客户端应用
        ((Activity) mContext).startActivity(mIntent);
    }

    /**
     * 提示用户下载更新版本
     */
    public void downloadUpdateApp() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built inside runOnUiThread because the dialog needs the UI thread, while this
                // method may be called from elsewhere.
                final MaterialDialog dialog = new MaterialDialog(mContext);
                dialog.setTitle("下载星辰娱乐APP");
                dialog.setMessage("您当前的版本不支持授权，请下载更新");
                dialog.setNegativeButton("暂不更新", new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // Declining only closes the dialog, and the listener is not told.
                        dialog.dismiss();
                    }
                });
                dialog.setPositiveButton("更新", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // On a non-Wi-Fi connection the user is asked first; the download starts
                        // only from that prompt's onSuccess, and its onFail does nothing.
                        if (!ProjectUtils.isWifiConnected(mContext)) {
                            ProjectUtils.showDontWifiPromptDialog(mContext, new PhoneListener<String>() {
                                @Override
                                public void onFail(String message) {

                                }

                                @Override
                                public void onSuccess(String msg) {
                                    // Runs on the presenter created by the latest loginGytApp.
                                    presenter.downloadNewVersionApp();
                                }
                            });
                        } else {
                            presenter.downloadNewVersionApp();
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Null until loginGytApp has run; afterwards it returns the context from the latest call.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * 提示用户下载客户端应用
     */
    public void downLoadApp() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final MaterialDialog dialog = new MaterialDialog(mContext);
                dialog.setTitle("下载星辰娱乐APP");
                dialog.setMessage("您的手机未安装星辰助手，是否进行下载？");
                dialog.setNegativeButton("取消", new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // Cancelling closes the dialog without calling the listener.
                        dialog.dismiss();
                    }
                });
                dialog.setPositiveButton("下载", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Same Wi-Fi gate as the update dialog, but it starts the client download
                        // instead of an update.
                        if (!ProjectUtils.isWifiConnected(mContext)) {
                            ProjectUtils.showDontWifiPromptDialog(mContext, new PhoneListener<String>() {
                                @Override
                                public void onFail(String message) {

                                }

                                @Override
                                public void onSuccess(String msg) {
                                    presenter.personDownLoadApp();
                                }
                            });
                        } else {
                            presenter.personDownLoadApp();
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * appIsInstall 判断是否安装特定apk
     *
     * @return
     */

    public boolean appIsInstall() {

        // Checks for the fixed client package, using the context stored at login.
        return ProjectUtils.hasAppInPhone(CommonParameters.GYT_PACKNAME, mContext);
    }

    /**
     * 开启下载服务下载客户端应用
     *
     * @param downLoadPath
     */
    public void startToQbzDownloadServer(final String downLoadPath) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Starting the service from the UI thread keeps it on the same thread as the
                // dialogs that lead here.
                Intent iService = new Intent(mContext, DownloadServer.class);
                iService.putExtra("downloadurl", downLoadPath);
                // The APK is saved as gyyx-app.apk in the host's private files directory, so
                // repeated downloads use the same path.
                iService.putExtra("fileurl", mContext.getFilesDir() + File.separator + "gyyx-app" +
                        ".apk");
                iService.putExtra("title", "星辰助手下载");
                // The notification icon is looked up by resource name at run time, so the host app
                // must ship a drawable named "lunche".
                iService.putExtra("imagesmail", RHelper.getDrawableResIDByName(mContext, "lunche"));
                iService.putExtra("ticker", "星辰助手正在开始下载");
                // A fixed notification id, so repeated downloads share one notification slot.
                iService.putExtra("notifyid", 2);
                mContext.startService(iService);
            }
        });
    }

    /**
     * 下载失败时在主线程通知监听器
     */
    public void downLoadFailed(final String msg) {
        // Same main-thread handoff as showErrorMessage, for download failures.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFail(msg);
                }
            }
        });
    }


}
