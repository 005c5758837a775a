package com.renlara.commonservice.entity;

import com.renlara.commonservice.other.JsonField;

import java.util.List;

public class ProgramExceptions extends BaseServiceEntity {
    @JsonField(name = "version_code")
    public Integer versionCode;

    @JsonField(name = "exceptions")
    public List<ExceptionInfo> exceptions;

    @JsonField(name = "device")
    public DeviceInfo device;
}
