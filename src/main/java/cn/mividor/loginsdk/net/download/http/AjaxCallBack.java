/*
 * Every hook is an empty default, so subclasses override only the events they need.
 */
package cn.mividor.loginsdk.net.download.http;

/**
 * 下载回调，均在主线程调用
 *
 * @param <T> 下载结果类型
 */
public abstract class AjaxCallBack<T> {

	public void onStart() {
	}

	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, String strMsg) {
	}
}
