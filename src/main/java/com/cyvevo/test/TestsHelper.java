/*
 * The constructor accepts a Context and neither stores nor uses it.
 */
package com.cyvevo.test;

import android.content.Context;

/**
 * Hook for instrumented test runs; created by GlobalUtils.initGlobals. Nothing here is used by
 * this program.
 */
public class TestsHelper {

	public TestsHelper(Context context) {
	}
}
