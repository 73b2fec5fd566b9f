/*
 * Looks up values in a context's theme: an attribute's resource id, a copy of the theme with a
 * style applied, and colours. Each colour method goes through getColor, which reads one attribute
 * from a TypedArray with a fallback and recycles the array.
 */
package com.cydevia.lagucoldplay;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public class ThemeAttributes {
	/**
	 * resolveRefs true follows attribute references to the final resource, and 0 is returned when
	 * the theme does not define the attribute.
	 */
	public static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Resources.Theme resolveStyle(Context context, int style) {
		// A new theme copied from the context's theme, so applying the style leaves the context's
		// own theme unchanged.
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(style, true);
		return theme;
	}

	private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
		TypedArray array = theme.obtainStyledAttributes(new int[] {attr});
		int color = array.getColor(0, defaultColor);
		array.recycle();
		return color;
	}

	public static int getBaseColor(Resources.Theme theme) {
		// The fallback -1 is 0xFFFFFFFF as an ARGB int, which is opaque white.
		return getColor(theme, android.R.attr.textColorPrimary, -1);
	}

	public static int getDerivedColor(Resources.Theme theme, int color) {
		// The given colour is used only when the theme lacks textColorSecondary.
		return getColor(theme, android.R.attr.textColorSecondary, color);
	}

	public static int getAttrColor(Context context, int attr) {
		return getColor(context.getTheme(), attr, -1);
	}
}
