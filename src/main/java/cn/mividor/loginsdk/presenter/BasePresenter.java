/*
 * Base class that keeps the given context for subclasses to use.
 */
package cn.mividor.loginsdk.presenter;

import android.content.Context;

/**
 * Presenter基类，持有SDK访问的上下文
 */
public class BasePresenter {
	protected Context context;

	public BasePresenter(Context context) {
		this.context = context;
	}
}
