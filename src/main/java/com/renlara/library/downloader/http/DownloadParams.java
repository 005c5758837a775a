/*
 * Bundles what one download needs: the Android Context, the Apache HttpClient request, the
 * destination path and a resume flag, all as public mutable fields.
 */
package com.renlara.library.downloader.http;

import android.content.Context;

import org.apache.http.client.methods.HttpUriRequest;

public class DownloadParams {

    public Context context;
    public HttpUriRequest request;
    public String savePath;
    public boolean isResume;

    public DownloadParams(Context context,HttpUriRequest request, String savePath, boolean isResume) {
        this.context=context;
        this.request = request;
        this.savePath = savePath;
        this.isResume = isResume;
    }

}
