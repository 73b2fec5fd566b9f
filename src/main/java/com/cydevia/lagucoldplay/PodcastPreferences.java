/*
 * Always reports the streaming player type and never reads the context.
 */
package com.cydevia.lagucoldplay;

import android.content.Context;

/**
 * Player preferences.
 */
public class PodcastPreferences {
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
