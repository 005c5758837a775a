package com.taldarel.newslock;

public final class BuildConfig {

	/** Whether or not this is a debug build. */
	public static final boolean DEBUG = true;
}
