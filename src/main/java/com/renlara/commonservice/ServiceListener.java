package com.renlara.commonservice;

import android.content.Context;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Callbacks of one service call. resultType is T, read from the anonymous subclass's generic
 * superclass, and tells RequestTask how to parse the response data.
 */
public abstract class ServiceListener<T> {
    public Type resultType;

    public ServiceListener() {
        resultType = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public abstract void onSucceed(Context context, T result);

    public abstract void onFailed(Context context, ErrorCode errorCode);

    public abstract void onFinished(Context context, ErrorCode errorCode);
}
