package com.cydevia.lagucoldplay;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The theme an activity runs with, and the app's display name.
 */
public class AppTheme {
	public static int getThemeId(Context context) {
		if (context instanceof Activity) {
			try {
				return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
			} catch (PackageManager.NameNotFoundException e) {
				// Falls back to the application's theme.
			}
		}
		return context.getApplicationInfo().theme;
	}

	public static String getDisplayName(Context context, int themeId) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
