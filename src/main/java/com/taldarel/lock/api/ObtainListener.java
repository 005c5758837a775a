package com.taldarel.lock.api;

import android.content.Context;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Callbacks of one JikeApi call. type is T, read from the anonymous subclass's generic
 * superclass, and tells JikeApi how to parse the response data.
 */
public abstract class ObtainListener<T> {

    public Type type;

    public ObtainListener() {
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public abstract void onSucceed(Context context, T result);

    public abstract void onError(Context context, ResultCode code);

    public abstract void onFinished(Context context, ResultCode code);

    /**
     * Runs on the worker thread before the main-thread callbacks.
     */
    public void onFinishInBackgroud(Context context, ResultCode code, T result) {
    }
}
