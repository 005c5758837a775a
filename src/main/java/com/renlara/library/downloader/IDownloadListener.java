package com.renlara.library.downloader;

import android.app.Notification;
import android.content.Context;

/**
 * Callbacks from Downloader, invoked on every registered listener in registration order. Several
 * methods, such as onTaskAdded and onTaskDelete, are never called from Downloader.
 */
public interface IDownloadListener {

	/**
	 * 下载任务被添加到队列回调
	 */
	void onTaskAdded(Context context, String url, String fileAlias);

	/**
	 * 下载任务开始回调
	 * @param context 
	 * @param url 
	 * @param taskItem 
	 */
	void onTaskStart(Context context, String url, String taskItem);	

	/**
	 * 下载任务进度更新回调
	 * @param progress
	 * @param speed
	 */
	void onUpdateProgress(Context context, String url, String fileAlias, float progress, long current, long total, float speed, long remainTime);	

	/**
	 * 下载任务停止回调
	 * 
	 * @param completedSize
	 */
	void onTaskCancel(Context context, String url, long completedSize, String savePath);		

	/**
	 * 任务进入等待回调
	 * 
	 * @param url
	 */
	void onTaskWaiting(String url, boolean wifiOnly);	

	/**
	 * 任务删除回调
	 * 
	 * @param url
	 * @param fileAlias
	 */
	void onTaskDelete(Context context, String url, String fileAlias);

	/**
	 * 任务下载完成回调
	 */
	void onCompleted(Context context, String url, String fileAlias, String savePath);

	/**
	 * 等待任务自动进入下载队列回调
	 * 
	 * @param url
	 */
	void onWaitingTaskAutoStarted(String url);

	/**
	 * 准备任务完成状态栏通知回调
	 * 
	 * @param context
	 * @param url
	 * @param fileAlias
	 * @param notification
	 */
	void onPrepareTaskCompletedNotification(Context context, String url, String fileAlias, Notification notification);

	/**
	 * 准备任务更新状态栏通知回调
	 * 
	 * @param context
	 * @param url
	 * @param notification
	 */
	void onPrepareTaskUpdatedNotification(Context context, String url, Notification notification);

	// 错误回调
	void onError(Context context, String url, int code, String message);

	/**
	 * URL链接对应的文件已经存在
	 * @param context
	 * @param url
	 * @param filePath
	 */
	void onFileExist(Context context, String url, String filePath);
	/**
	 * URL链接对应的任务已经存在
	 * @param url
	 */
	void onTaskExist(Context context, String url);

	/**
	 * 恢复数据成功
	 * @param context
	 * @param url
	 * @param state
	 */
	void onRestoreData(Context context, String url, int state);

	/**
	 * 下载出错后重试后的回调方法
	 */
	void onTaskRetry(Context context, String url, int retryTime);

	/**
	 * Declared for implementers; Downloader itself never calls it.
	 */
	void onHasFreeThread();

}
