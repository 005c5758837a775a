/*
 * Base class for download listeners: subclasses override only the empty onStart, onLoading,
 * onSuccess and onFailure hooks they need. Each hook receives the Context, the handler and the
 * URL. The progress flag and rate default to true and 1000. They are set through progress() and
 * here are only read back via getters.
 */
package com.renlara.library.downloader.http;

import android.content.Context;

public abstract class AjaxCallBack<T> {
    private boolean progress = true;
    private int rate = 1000;

    public AjaxCallBack() {
    }

    public boolean isProgress() {
        return this.progress;
    }

    public int getRate() {
        return this.rate;
    }

    /**
     * Returns this so the call can be chained right after construction.
     */
    public AjaxCallBack<T> progress(boolean progress, int rate) {
        this.progress = progress;
        this.rate = rate;
        return this;
    }

    public void onStart(Context activity,HttpHandler<T> task, String url, String savePath) {
    }

    public void onLoading(Context activity,HttpHandler<T> task, String url, long total, long current, float speed, long remainTime) {
    }

    public void onSuccess(Context activity,HttpHandler<T> task, String url, T paramT, long len) {
    }

    public void onFailure(Context activity,HttpHandler<T> task, String url, Throwable t) {
    }
}
