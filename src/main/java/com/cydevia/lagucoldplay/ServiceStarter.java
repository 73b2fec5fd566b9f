package com.cydevia.lagucoldplay;

import android.content.Context;
import android.content.Intent;

/**
 * Creates the download cache service at app start.
 */
public class ServiceStarter {
	public static void start(Context context) {
		context.startService(new Intent("com.cydevia.lagucoldplay.AudioCache.action.START", null, context, AudioCacheService.class));
	}
}
