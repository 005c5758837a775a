/*
 * Reads and writes two integer coordinates in the private SharedPreferences file "app_cache"
 * through one lazily created instance. Each getter returns the caller's default when its key is
 * absent, and each setter stores one key with commit.
 */
package com.renlara.library.manager;

import android.content.Context;

public final class SharePreferenceManager {

	private static final String APP_CACHE_PREFERENCE = "app_cache";

	private static SharePreferenceManager sPreferenceManager;

	private final Context mContext;

	private SharePreferenceManager(Context context) {
		mContext = context;
	}

	/**
	 * Synchronized so concurrent first calls create only one instance; the Context from the first
	 * call is kept and later ones are ignored.
	 */
	public synchronized static SharePreferenceManager getInstance(Context context) {
		if (sPreferenceManager == null) {
			sPreferenceManager = new SharePreferenceManager(context);
		}
		return sPreferenceManager;
	}

	/*
	 * floatview坐标
	 */
	public int getFloatViewLastPositionX(int defaultValue) {
		return mContext.getSharedPreferences(APP_CACHE_PREFERENCE, Context.MODE_PRIVATE).getInt("key_start_x",
		        defaultValue);
	}

	public int getFloatViewLastPositionY(int defaultValue) {
		return mContext.getSharedPreferences(APP_CACHE_PREFERENCE, Context.MODE_PRIVATE).getInt("key_start_y",
		        defaultValue);
	}

	public void setFloatViewLastPositionX(int value) {
		mContext.getSharedPreferences(APP_CACHE_PREFERENCE, Context.MODE_PRIVATE).edit()
		        .putInt("key_start_x", value).commit();
	}

	public void setFloatViewLastPositionY(int value) {
		mContext.getSharedPreferences(APP_CACHE_PREFERENCE, Context.MODE_PRIVATE).edit()
		        .putInt("key_start_y", value).commit();
	}

}
