package com.renlara.commonservice.entity;

import com.renlara.commonservice.other.JsonField;
import com.renlara.commonservice.other.ThrowableUtils;

public class ExceptionInfo {
    public ExceptionInfo() {

    }

    public ExceptionInfo(Throwable throwable, String extra) {
        this.exception = ThrowableUtils.toStackTraceString(throwable);
        this.extra = extra;
    }

    @JsonField(name = "exception")
    public String exception;

    @JsonField(name = "extra")
    public String extra;
}
