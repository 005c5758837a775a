package com.renlara.library.downloader.core;

/**
 * The library's async task; the platform's AsyncTask does the work.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
