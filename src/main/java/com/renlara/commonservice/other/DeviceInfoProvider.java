/*
 * Builds a new DeviceInfo on each call from build constants, the default locale and time zone, the
 * display metrics, two su paths, a secure setting, the network type and the telephony service.
 * Nothing is cached, so each call reads the device again.
 */
package com.renlara.commonservice.other;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.renlara.commonservice.entity.DeviceInfo;
import com.renlara.library.util.NetworkUtil;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fills a DeviceInfo from what the device tells; phone ids stay null where the platform refuses them.
 */
public class DeviceInfoProvider {
    public static DeviceInfo create(Context context) {
        DeviceInfo info = new DeviceInfo();
        info.osId = 1;
        info.osVersion = Build.VERSION.RELEASE;
        info.manufacturer = Build.MANUFACTURER;
        info.deviceName = Build.MODEL;
        info.hostName = Build.HOST;
        // SUPPORTED_ABIS is ordered by preference, so index 0 is the primary ABI; an empty array
        // leaves cpuAbi null.
        info.cpuAbi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : null;
        info.language = Locale.getDefault().getLanguage();
        info.country = Locale.getDefault().getCountry();
        info.timeZone = TimeZone.getDefault().getID();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        info.screenPixelMetric = metrics.widthPixels + "x" + metrics.heightPixels;
        info.screenDensity = String.valueOf(metrics.densityDpi);
        // Diagonal in inches: pixels over dots per inch on each axis, then the hypotenuse; e.g.
        // 1080/400 and 1920/400 give 2.7 and 4.8, so "5.5". Locale.US keeps the decimal point a
        // dot.
        info.screenSize = String.format(Locale.US, "%.1f", Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi));
        // 1 if an su binary exists at either of the two system paths, else 0.
        info.root = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists() ? 1 : 0;
        info.unknownSource = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        info.network = NetworkUtil.getNetworkType(context);
        // Wall-clock now minus the time since boot, both in milliseconds, gives the boot moment as
        // epoch milliseconds.
        info.kernelBootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            info.networkOperator = telephony.getNetworkOperatorName();
            // These reads need a phone permission; a SecurityException keeps the ids already read
            // and leaves the rest null.
            try {
                info.imei = telephony.getDeviceId();
                info.imsi = telephony.getSubscriberId();
                info.simSerialNumber = telephony.getSimSerialNumber();
                info.phoneNumber = telephony.getLine1Number();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return info;
    }
}
