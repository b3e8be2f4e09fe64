/*
 * Looks up resource ids by type and name in the running app's package through
 * Resources.getIdentifier, which returns 0 when no such resource exists. Each public method fixes
 * the type, so callers get 0, not an exception, for a missing name.
 */
package cn.mividor.loginsdk.utils;

import android.content.Context;

/**
 * 按名称查找宿主应用的资源ID（SDK不持有宿主的R类）
 */
public class RHelper {

	private static int getResIDByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getLayoutResIDByName(Context context, String name) {
		return getResIDByName(context, "layout", name);
	}

	public static int getIdResIDByName(Context context, String name) {
		return getResIDByName(context, "id", name);
	}

	public static int getDrawableResIDByName(Context context, String name) {
		return getResIDByName(context, "drawable", name);
	}

	public static int getStringResIDByName(Context context, String name) {
		return getResIDByName(context, "string", name);
	}
}
