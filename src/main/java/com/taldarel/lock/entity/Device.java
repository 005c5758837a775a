/*
 * Snapshot of device, network, SIM and locale details that JikeApi.reportrDevice sends as its
 * payload. Each field is tied to a JSON key by JsonColunm. The nested LocationInfo supplies the
 * gis object.
 */
package com.taldarel.lock.entity;

import com.renlara.library.json.JsonColunm;

public class Device extends BaseEntity {

    @JsonColunm(name = "os_id")
    public Integer osId;

    @JsonColunm(name = "model")
    public String model;

    /**
     * The key string is what is written and read on the wire; renaming the field leaves the key
     * unchanged.
     */
    @JsonColunm(name = "manufactuer")
    public String manufactuer;

    @JsonColunm(name = "cpu_abi")
    public String cpuAbi;

    @JsonColunm(name = "root")
    public Integer root;

    @JsonColunm(name = "device_name")
    public String deviceName;

    @JsonColunm(name = "iphone_udid")
    public String iphoneUdid;

    @JsonColunm(name = "iphone_idfv")
    public String iphoneIdfv;

    @JsonColunm(name = "iphone_adfa")
    public String iphoneAdfa;

    @JsonColunm(name = "phone_number")
    public String phoneNumber;

    @JsonColunm(name = "os_version")
    public String osVersion;

    @JsonColunm(name = "host_name")
    public String hostName;

    @JsonColunm(name = "unknow_source")
    public Integer unknowSource;

    @JsonColunm(name = "screen_density")
    public String screenDensity;

    @JsonColunm(name = "screen_pixel_metric")
    public String screenPixelMetric;

    @JsonColunm(name = "screen_size")
    public String screenSize;

    @JsonColunm(name = "network")
    public Integer network;

    @JsonColunm(name = "station_net")
    public String stationNet;

    @JsonColunm(name = "wifi_bssid")
    public String wifiBssid;

    @JsonColunm(name = "station_lac")
    public Integer stationLac;

    @JsonColunm(name = "station_cell_id")
    public Integer stationCellId;

    @JsonColunm(name = "network_operator")
    public String networkOperator;

    /**
     * Serialized as a nested object with lat and lng keys.
     */
    @JsonColunm(name = "gis")
    public LocationInfo gis;

    /**
     * Here the JSON key and the field name differ, so match server data by the key.
     */
    @JsonColunm(name = "mkernel_boot_timeac")
    public Long kernelBootTime;

    @JsonColunm(name = "imei")
    public String imei;

    @JsonColunm(name = "imsi")
    public String imsi;

    @JsonColunm(name = "mac")
    public String mac;

    @JsonColunm(name = "sim_serial_number")
    public String simSerialNumber;

    @JsonColunm(name = "language")
    public String language;

    @JsonColunm(name = "country")
    public String country;

    @JsonColunm(name = "time_zone")
    public String timeZone;

    /**
     * Plain holder without JsonColunm keys; its fields share names with top-level Device fields,
     * but no Device field has this type.
     */
    public static class TelephonyInfo {

        public String imei;
        public String imsi;
        public String simSerialNumber;
        public String phoneNumber;
        public String networkOperator;
        public String networkCountryIso;

        public Integer stationLac;
        public Integer stationCellId;
        public String stationNet;

    }

    public static class LocationInfo {

        /**
         * lat and lng are primitive doubles, so they default to 0.0 when unset, unlike the boxed
         * fields, which default to null.
         */
        @JsonColunm(name = "lat")
        public double lat;

        @JsonColunm(name = "lng")
        public double lng;

    }

}
