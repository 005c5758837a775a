package com.renlara.commonservice;

import android.content.Context;

import com.renlara.commonservice.entity.BaseServiceEntity;

class ServiceRequest<T> {
    private int act;
    private BaseServiceEntity entity;
    Context context;
    ServiceListener<T> listener;
    RequestParams params;
    ServiceResponse response;
    T result;

    ServiceRequest(Context context, int act, BaseServiceEntity entity, ServiceListener<T> listener) {
        this.act = act;
        this.entity = entity;
        this.listener = listener;
        if (context != null) {
            this.context = context.getApplicationContext();
        }
    }

    final void buildParams() {
        this.params = new RequestParams(context, act, entity);
    }
}
