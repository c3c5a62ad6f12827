/*
 * Stand-in for the AR engine SDK's entry class (com.qualcomm.QCAR.QCAR), which cannot be had.
 * Only the members the app calls. It runs no camera or tracker: it steps through initialisation
 * and keeps whether it is initialised.
 */
package com.qualcomm.QCAR;

import android.app.Activity;

public class QCAR {
	public static final int GL_11 = 1;
	public static final int GL_20 = 2;
	public static final int INIT_DEVICE_NOT_SUPPORTED = -2;

	private static final int INIT_STEPS = 4;

	private static int initFlags;
	private static int initStep;
	private static boolean initialized;

	public static synchronized void setInitParameters(Activity a, int flags) {
		initFlags = flags;
		initStep = 0;
	}

	// One initialisation step per call; returns the progress in percent, or a negative error.
	public static synchronized int init() {
		if ((initFlags & (GL_11 | GL_20)) == 0)
			return INIT_DEVICE_NOT_SUPPORTED;
		if (initStep < INIT_STEPS)
			initStep++;
		initialized = initStep == INIT_STEPS;
		return initStep * 100 / INIT_STEPS;
	}

	public static synchronized boolean isInitialized() {
		return initialized;
	}

	// The stand-in draws no camera image, so the surface needs no alpha channel.
	public static boolean requiresAlpha() {
		return false;
	}

	public static void onResume() {
	}

	public static void onPause() {
	}

	public static synchronized void deinit() {
		initialized = false;
		initStep = 0;
	}

	public static void onSurfaceCreated() {
	}

	public static void onSurfaceChanged(int width, int height) {
	}
}
