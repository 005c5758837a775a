package com.renlara.library.downloader.http;

import android.content.Context;

import org.apache.http.client.methods.HttpGet;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts each download at once on its own pool; tasks beyond the pool size wait in its queue.
 */
public class HttpDownload {
    private static final int DEFAULT_THREAD_COUNT = 3;

    private ExecutorService executor = Executors.newFixedThreadPool(DEFAULT_THREAD_COUNT);

    public HttpHandler<File> download(Context context, String url, String savePath, boolean isResume, AjaxCallBack<File> callBack) {
        HttpGet request = new HttpGet(url);
        HttpHandler<File> handler = new HttpHandler<File>(callBack);
        handler.executeOnExecutor(executor, new DownloadParams(context, request, savePath, isResume));
        return handler;
    }

    /**
     * Later tasks run on a new pool of count threads; the old pool finishes what it holds and
     * then ends its threads.
     */
    public synchronized void setHttpThreadCount(int count) {
        ExecutorService old = executor;
        executor = Executors.newFixedThreadPool(count);
        old.shutdown();
    }
}
