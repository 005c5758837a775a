package com.taldarel.lock.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class ConfigUtil {

    /**
     * The key of the Wi-Fi-only images setting in PreferencesActivity.
     */
    public static final String KEY_WIFI_DOWNLOAD_IMAGE = "wifi_download_image";

    public static boolean isWifiDownloadImage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_WIFI_DOWNLOAD_IMAGE, false);
    }
}
