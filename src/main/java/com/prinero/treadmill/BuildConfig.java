package com.prinero.treadmill;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
