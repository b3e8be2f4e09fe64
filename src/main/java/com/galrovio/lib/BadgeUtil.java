package com.galrovio.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the number shown on the app's launcher icon through the badge broadcast that launchers
 * listen for.
 */
public class BadgeUtil {

	public static void setBadgeCount(Context context, int count) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// An app without a launcher activity has no icon to badge, so nothing is sent.
		if (launch == null) {
			return;
		}
		ComponentName component = launch.getComponent();
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		// Negative counts are clamped, for example -3 becomes 0, and 0 is what resetBadgeCount
		// sends.
		intent.putExtra("badge_count", Math.max(count, 0));
		// The package and class of the launcher activity identify which icon gets the number.
		intent.putExtra("badge_count_package_name", component.getPackageName());
		intent.putExtra("badge_count_class_name", component.getClassName());
		context.sendBroadcast(intent);
	}

	public static void resetBadgeCount(Context context) {
		setBadgeCount(context, 0);
	}
}
