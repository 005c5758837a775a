package com.renlara.commonservice.entity;

import com.renlara.commonservice.other.JsonField;

public class GeoLocation {
    @JsonField(name = "lat")
    public Double latitude;
    @JsonField(name = "lng")
    public Double longitude;
}
