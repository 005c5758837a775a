package com.renlara.commonservice.entity;

import com.renlara.commonservice.other.JsonField;

public class DeviceInfo {
    @JsonField(name = "imei")
    public String imei;

    @JsonField(name = "imsi")
    public String imsi;

    @JsonField(name = "mac")
    public String mac;

    @JsonField(name = "phone_number")
    public String phoneNumber;

    @JsonField(name = "sim_serial_number")
    public String simSerialNumber;

    @JsonField(name = "os_id")
    public Integer osId;

    @JsonField(name = "os_version")
    public String osVersion;

    @JsonField(name = "manufacturer")
    public String manufacturer;

    @JsonField(name = "language")
    public String language;

    @JsonField(name = "country")
    public String country;

    @JsonField(name = "screen_size")
    public String screenSize;

    @JsonField(name = "screen_density")
    public String screenDensity;

    @JsonField(name = "screen_pixel_metric")
    public String screenPixelMetric;

    @JsonField(name = "root")
    public Integer root;

    @JsonField(name = "time_zone")
    public String timeZone;

    @JsonField(name = "cpu_abi")
    public String cpuAbi;

    @JsonField(name = "unknown_source")
    public Integer unknownSource;

    @JsonField(name = "network")
    public Integer network;

    @JsonField(name = "network_operator")
    public String networkOperator;

    @JsonField(name = "station_net")
    public String stationNet;

    @JsonField(name = "station_cell_id")
    public Integer stationCellId;

    @JsonField(name = "station_lac")
    public Integer stationLac;

    @JsonField(name = "wifi_bssid")
    public String wifiBssid;

    @JsonField(name = "gis")
    public GeoLocation geoLocation;

    @JsonField(name = "device_name")
    public String deviceName;

    @JsonField(name = "host_name")
    public String hostName;

    @JsonField(name = "kernel_boot_time")
    public Long kernelBootTime;
}
