package com.renlara.commonservice;

import com.renlara.commonservice.other.JsonField;

public class ServiceResponse {
    @JsonField(name = "code")
    Integer code;

    @JsonField(name = "data")
    String data;
}
