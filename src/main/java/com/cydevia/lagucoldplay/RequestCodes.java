package com.cydevia.lagucoldplay;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call.
 */
public class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
