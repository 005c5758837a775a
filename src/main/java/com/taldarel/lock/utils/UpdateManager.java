/*
 * Queues the APK URL on the Downloader singleton with one shared listener. Only two callbacks act:
 * on completion the listener starts a view intent for the saved file with the package-archive MIME
 * type, and on error it shows the message as a toast. Every other callback body is empty. The
 * download path and the listener are set before the task is added, so the first callbacks of the
 * new task already reach this listener.
 */
package com.taldarel.lock.utils;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renlara.library.downloader.Downloader;
import com.renlara.library.downloader.IDownloadListener;

import java.io.File;

/**
 * Downloads a new version through Downloader and opens the package installer when it is done.
 */
public class UpdateManager {

    private static final String DOWNLOAD_DIR = "download";

    /**
     * There is one static instance, so every downloadNewVersion call hands Downloader the same
     * listener object.
     */
    private static final IDownloadListener LISTENER = new IDownloadListener() {

        @Override
        public void onCompleted(Context context, String url, String fileAlias, String savePath) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // savePath is the path of the finished file. ACTION_VIEW with the package-archive type
            // asks the system to open it in the package installer.
            intent.setDataAndType(Uri.fromFile(new File(savePath)), "application/vnd.android.package-archive");
            // NEW_TASK is needed because the context passed to a download callback need not be an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        @Override
        public void onError(Context context, String url, int code, String message) {
            // Only the message is shown; the error code is not used.
            ToastUtil.showShortDurationToast(context, message);
        }

        @Override
        public void onTaskAdded(Context context, String url, String fileAlias) {
        }

        @Override
        public void onTaskStart(Context context, String url, String taskItem) {
        }

        @Override
        public void onUpdateProgress(Context context, String url, String fileAlias, float progress, long current, long total, float speed, long remainTime) {
        }

        @Override
        public void onTaskCancel(Context context, String url, long completedSize, String savePath) {
        }

        @Override
        public void onTaskWaiting(String url, boolean wifiOnly) {
        }

        @Override
        public void onTaskDelete(Context context, String url, String fileAlias) {
        }

        @Override
        public void onWaitingTaskAutoStarted(String url) {
        }

        @Override
        public void onPrepareTaskCompletedNotification(Context context, String url, String fileAlias, Notification notification) {
        }

        @Override
        public void onPrepareTaskUpdatedNotification(Context context, String url, Notification notification) {
        }

        @Override
        public void onFileExist(Context context, String url, String filePath) {
        }

        @Override
        public void onTaskExist(Context context, String url) {
        }

        @Override
        public void onRestoreData(Context context, String url, int state) {
        }

        @Override
        public void onTaskRetry(Context context, String url, int retryTime) {
        }

        @Override
        public void onHasFreeThread() {
        }
    };

    /**
     * Saves the file under its last URL path segment in the "download" directory.
     */
    public static void downloadNewVersion(Context context, String url) {
        Downloader downloader = Downloader.getInstance();
        // The path is set again on every call, because it is state of the shared singleton that
        // other callers can change.
        downloader.setDownloadPath(context, DOWNLOAD_DIR);
        downloader.registerListener(LISTENER);
        // The alias is the last path segment of the URL, so a URL ending in
        // /files/newslock-update.apk is saved as newslock-update.apk. A URL with no path gives a
        // null alias.
        downloader.addTask(context, url, Uri.parse(url).getLastPathSegment());
    }
}
