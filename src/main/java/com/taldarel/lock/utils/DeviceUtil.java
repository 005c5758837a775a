/*
 * Builds a Device entity from the DeviceInfo that DeviceInfoProvider reads, and reports the screen
 * width in pixels. Each Device field is copied across one to one from DeviceInfo, except the
 * model, which comes from the platform build constants.
 */
package com.taldarel.lock.utils;

import android.content.Context;
import android.os.Build;

import com.renlara.commonservice.entity.DeviceInfo;
import com.renlara.commonservice.other.DeviceInfoProvider;
import com.taldarel.lock.entity.Device;

public class DeviceUtil {

    /**
     * The device as DeviceInfoProvider reads it, under the news server's keys.
     */
    public static Device getDeviceInfo(Context context) {
        // A fresh DeviceInfo is read on every call, since nothing is cached in this class.
        DeviceInfo info = DeviceInfoProvider.create(context);
        Device device = new Device();
        device.osId = info.osId;
        // The model is the only field not taken from DeviceInfo.
        device.model = Build.MODEL;
        device.manufactuer = info.manufacturer;
        device.cpuAbi = info.cpuAbi;
        device.root = info.root;
        device.deviceName = info.deviceName;
        device.phoneNumber = info.phoneNumber;
        device.osVersion = info.osVersion;
        device.hostName = info.hostName;
        device.unknowSource = info.unknownSource;
        device.screenDensity = info.screenDensity;
        device.screenPixelMetric = info.screenPixelMetric;
        device.screenSize = info.screenSize;
        device.network = info.network;
        device.stationNet = info.stationNet;
        device.wifiBssid = info.wifiBssid;
        device.stationLac = info.stationLac;
        device.stationCellId = info.stationCellId;
        device.networkOperator = info.networkOperator;
        device.kernelBootTime = info.kernelBootTime;
        device.imei = info.imei;
        device.imsi = info.imsi;
        device.mac = info.mac;
        device.simSerialNumber = info.simSerialNumber;
        device.language = info.language;
        device.country = info.country;
        device.timeZone = info.timeZone;
        return device;
    }

    public static int getScreenWidth(Context context) {
        // This is in raw pixels, not dp, and it follows the orientation the display metrics
        // currently report.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
