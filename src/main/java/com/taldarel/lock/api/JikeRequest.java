/*
 * Request envelope serialized as the top-level JSON body. It holds the action code, the fixed OS
 * and version from Protocol, the current network type and IMEI, and the payload entity already
 * rendered as a JSON string.
 */
package com.taldarel.lock.api;

import android.content.Context;

import com.renlara.library.json.JsonBuilder;
import com.renlara.library.json.JsonColunm;
import com.renlara.library.util.NetworkUtil;
import com.taldarel.lock.entity.BaseEntity;
import com.taldarel.lock.utils.PhoneUtils;

class JikeRequest {

    @JsonColunm(name = "act")
    Integer action;

    @JsonColunm(name = "os")
    Integer os;

    @JsonColunm(name = "network")
    Integer network;

    @JsonColunm(name = "imei")
    String imei;

    @JsonColunm(name = "version")
    Integer sdkVersion;

    @JsonColunm(name = "data")
    String data;

    public JikeRequest() {
    }

    public JikeRequest(Context context, int act, BaseEntity e) {
        this.action = act;
        this.os = Protocol.OS_ANDROID;
        this.sdkVersion = Protocol.SDK_VERSION;
        this.network = NetworkUtil.getNetworkType(context);
        this.imei = PhoneUtils.getIMEI(context);

        // If e is null, data stays null; otherwise the entity is serialized on its own, so data
        // holds a string, not a nested object.
        if(e != null){
            data = new JsonBuilder().toJson(e);
        }
    }
}
