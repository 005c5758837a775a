package com.renlara.commonservice;

import android.content.Context;

import com.renlara.commonservice.entity.BaseServiceEntity;
import com.renlara.commonservice.other.JsonField;
import com.renlara.commonservice.other.JsonUtils;

class RequestParams {
    @JsonField(name = "act")
    Integer act;
    @JsonField(name = "os")
    Integer osType;
    @JsonField(name = "version")
    Integer version;
    @JsonField(name = "package_name")
    String packageName;

    @JsonField(name = "data")
    String data;

    public RequestParams() {

    }

    public RequestParams(Context context, int act, BaseServiceEntity entity) {
        this.act = act;
        this.osType = 1;
        this.version = 1;
        this.packageName = context.getPackageName();
        if (entity != null) {
            try {
                this.data = JsonUtils.toJson(entity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
