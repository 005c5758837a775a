/*
 * Downloader is one shared instance that queues file downloads keyed by URL, starts each through
 * HttpDownload into a ".tmp" path, and passes the handler's callbacks on to every registered
 * IDownloadListener. mDownloadMaps holds the task for each URL and mDownloadIndex keeps the order
 * they were added in; both change only together, through addDownloadTask and removeDownloadTask. A
 * callback is acted on only when its handler is the one stored for that URL, so callbacks from
 * removed tasks are ignored. On success the temp file is renamed to its alias if its length
 * matches. Completion, deletion, stopping and any failure other than a user stop all remove the
 * task.
 */
package com.renlara.library.downloader;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.renlara.library.downloader.exception.DownloadException;
import com.renlara.library.downloader.exception.Error;
import com.renlara.library.downloader.http.AjaxCallBack;
import com.renlara.library.downloader.http.DownloadTask;
import com.renlara.library.downloader.http.HttpDownload;
import com.renlara.library.downloader.http.HttpHandler;
import com.renlara.library.downloader.util.Logger;
import com.renlara.library.downloader.util.NetworkUnit;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 文件下载器
 */
public class Downloader {

	/**
	 * Created on first use by getInstance, which is synchronized so that only one instance is ever
	 * created.
	 */
	private static Downloader downloader = null;

	// 下载文件保存目录，以/结尾
	private String mDownloadDir;
	/**
	 * Copied onto each new handler in addTask and pushed to the handlers already queued by
	 * setDownloadOnlyWifi.
	 */
	private boolean mDownloadOnlyWifi;

	/**
	 * These values go into DownloadTask.state; onStart moves a task to DOWNLOADING.
	 */
	public static final int WAITING = 0;
	public static final int DOWNLOADING = 1;	

	/**
	 * Always prints two decimals; for example, a speed of 1536 formats as "1.50 KB/s".
	 */
	private DecimalFormat mDecimalFormat = new DecimalFormat("#.00"); 	
	/**
	 * Added to the save path while a download is in progress; rename strips exactly this many
	 * characters again.
	 */
	public static final String POSTFIX_TEMP = ".tmp";

	/**
	 * One callback object serves every handler, so each method first finds the task by URL and
	 * checks that the calling handler is the one stored for it.
	 */
	private AjaxCallBack<File> callBack = new AjaxCallBack<File>() {
		/**
		 * 开始回调函数
		 */
		@Override
		public void onStart(Context context, HttpHandler<File> task, String url, String savePath) {
			if(!isNeedToInform(task, url)){
				return;
			}
			// isNeedToInform has just found this entry, and the start path is recorded on it for
			// later use.
			DownloadTask<File> thisTask = mDownloadMaps.get(url);
			thisTask.state = DOWNLOADING;
			thisTask.savePath = savePath;

			for (IDownloadListener listener : mDownloadListeners) {
				listener.onTaskStart(context, url, savePath);
			}			
		}

		/**
		 * 下载中回调函数
		 */
		@Override
		public void onLoading(Context context, HttpHandler<File> task, String url, long count,
				long current, float speed, long remainTime) {

			// The percentage is a float; for example, 250 of 1000 bytes gives 25.0. It is computed
			// before the stale check but used only after it.
			float progress = 100 * ((float)current / count);  	
			if(!isNeedToInform(task, url)){
				return;
			}			
			DownloadTask<File> downloadtask = mDownloadMaps.get(url);
			downloadtask.speed = speed; 
			downloadtask.remainTime = remainTime;
			downloadtask.progress = progress;
			for (IDownloadListener listener : mDownloadListeners) {
				listener.onUpdateProgress(context, url, mDownloadMaps.get(url).fileAlias, progress, current, count,speed, remainTime);
			}
		}

		/**
		 * 下载成功回调函数
		 */
		@Override
		public void onSuccess(Context context, HttpHandler<File> task, String url, File t, long length) {

			// A stale handler's success is dropped like its other callbacks, so it cannot report a
			// length error for or remove the task that replaced it.
			if(!isNeedToInform(task, url)){
				return;
			}
			// Compares the file's size on disk with the expected length. On a mismatch,
			// ERROR_FILE_LENGTH is reported and the temp file is left where it is.
			if(t.length() == length){
				boolean result = rename(mDownloadMaps.get(url), t);
				if(result){
					for (IDownloadListener listener : mDownloadListeners) {
						// getFilePath reads the alias from the map, so this must run before
						// removeDownloadTask below.
						listener.onCompleted(context, url, mDownloadMaps.get(url).fileAlias, getFilePath(url));
					}
				}else{
					onDownloadError(context, url, Error.ERROR_FILE_RENAME_FAILED);
				}
			}else{
				onDownloadError(context, url, Error.ERROR_FILE_LENGTH);
			}
			// Runs after success and after both error branches, so the same URL can be added again
			// later.
			removeDownloadTask(url);
		}

		/**
		 * 下载错误回调函数
		 */
		@Override
		public void onFailure(Context context, HttpHandler<File> task, String url, Throwable error) {

			if(!isNeedToInform(task, url)){
				return;
			}			

			// Failures must arrive as DownloadException; any other Throwable makes this cast throw
			// a ClassCastException.
			DownloadException exception = (DownloadException) error;
			Logger.show("onFailure =" + url + "  " + exception.getMessage());

			// 用户暂停时不报告错误
			if(exception.getCode() != Error.USER_SOTP.code){
				// A user stop does not remove the task here, because stopTask and stopAllTask
				// remove it themselves.
				onDownloadError(context, url, exception.getError());  
				removeDownloadTask(url);				
			}
		}
	};

	/**
	 * Keyed by URL, so each URL has at most one task.
	 */
	private ConcurrentHashMap<String, DownloadTask<File>> mDownloadMaps = new ConcurrentHashMap<String, DownloadTask<File>>();
	private HttpDownload mHttpDownload = new HttpDownload();
	private List<IDownloadListener> mDownloadListeners = Collections.synchronizedList(new LinkedList<IDownloadListener>());
	/**
	 * Keeps the order in which tasks were added, which the map does not keep. getDownloadTaskList
	 * and stopAllTask rely on this order.
	 */
	private List<String> mDownloadIndex = Collections.synchronizedList(new ArrayList<String>());

	private Downloader(){
	}

	public static synchronized Downloader getInstance(){
		if(downloader == null){
			downloader = new Downloader();
		}
		return downloader;
	}


	/**
	 * 设置是否仅支持Wifi下载
	 * 
	 * @param isOnlyWifi
	 */
	public synchronized void setDownloadOnlyWifi(boolean isOnlyWifi) {

		// Kept for tasks added later and applied to the tasks already queued.
		mDownloadOnlyWifi = isOnlyWifi;
		// Iterating over ConcurrentHashMap values never throws ConcurrentModificationException.
		Iterator<DownloadTask<File>> iterator = mDownloadMaps.values().iterator();
		while(iterator.hasNext()){
			iterator.next().handler.setOnlyWifi(isOnlyWifi);
		}
	}

	/**
	 * 格式化下载速度
	 * 
	 * @param speed
	 * @return
	 */
	public String formatSpeed(float speed) {
		String result = "";

		// The limits are strict: exactly 1024 prints "1024.00 B/s", and zero or a negative speed
		// returns an empty string.
		if (speed > 1024 * 1024) {
			result = mDecimalFormat.format(speed / 1024f / 1024f) + " MB/s";
		} else if (speed > 1024) {
			result = mDecimalFormat.format(speed / 1024f) + " KB/s";
		} else if (speed > 0) {
			result = mDecimalFormat.format(speed) + " B/s";
		} 		

		return result;
	}

	/**
	 * 检查是否有SD卡
	 * 
	 * @return
	 */
	private boolean hasSDCard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * 清除任务
	 * 
	 * @param url
	 */
	private void removeDownloadTask(String url){

		mDownloadMaps.remove(url);
		mDownloadIndex.remove(url);
	}

	/**
	 * 添加新的任务
	 * 
	 * @param url
	 * @param task
	 */
	private void addDownloadTask(String url, DownloadTask<File> task){

		mDownloadMaps.put(url, task);
		mDownloadIndex.add(url);	
	}

	/**
	 * 设置文件保存路径
	 * 
	 * @param downloadPath
	 */
	public void setDownloadPath(Context context, String downloadPath) {

		// Adds a slash at the start and at the end where missing; for example, "abc" becomes
		// "/abc/".
		if (!TextUtils.isEmpty(downloadPath)) {
			if (!downloadPath.startsWith("/")) {
				downloadPath = "/" + downloadPath;
			}
			if (!downloadPath.endsWith("/")) {
				downloadPath = downloadPath + "/";
			}
		}

		// Without mounted external storage, the given path is ignored and the app's internal files
		// directory is used instead.
		if (hasSDCard()) {
			File dir = Environment.getExternalStorageDirectory();
			File file = (TextUtils.isEmpty(downloadPath)) ? new File(dir.getAbsolutePath()+ "/download/")
					: new File(dir.getAbsolutePath() + downloadPath);

					if (!file.isDirectory()) {
						file.mkdirs();
					}

					mDownloadDir = file.getAbsolutePath();

		} else {
			File dir = context.getFilesDir();
			mDownloadDir = dir.getAbsolutePath();
		}
		// Callers append the file alias directly to this directory, so it must end with a slash.
		if(!mDownloadDir.endsWith("/")){
			mDownloadDir = mDownloadDir + "/";
		}
	}

	/**
	 * 获取当前下载路径
	 * 
	 * @return
	 */
	public String getDownloadPath(Context context) {

		// Falls back on first use to "download/" under external storage.
		if (TextUtils.isEmpty(mDownloadDir)) {

			setDownloadPath(context, null);
		}
		return mDownloadDir;
	}

	/**
	 * 添加监听器
	 * 
	 * @param listener
	 */
	public synchronized void registerListener(IDownloadListener listener) {

		// Null and duplicate listeners are ignored, so each listener gets each event only once.
		if (listener != null && !mDownloadListeners.contains(listener)) {
			mDownloadListeners.add(listener);
		}
	}

	/**
	 * 删除监听器
	 * 
	 * @param listener
	 */
	public void removeListener(IDownloadListener listener) {

		mDownloadListeners.remove(listener);
	}

	/**
	 * 按添加顺序复制当前全部下载任务
	 * 
	 * @return
	 */
	private List<DownloadTask<File>> getDownloadTaskList(){

		// Returns copies, because setTaskLimit calls stopAllTask, which removes the originals
		// before they are added again.
		List<DownloadTask<File>> list = new ArrayList<DownloadTask<File>>();

		for(int i=0; i<mDownloadIndex.size(); i++){

			DownloadTask<File> task = mDownloadMaps.get(mDownloadIndex.get(i));
			if(task != null){
				list.add(new DownloadTask<File>(task)); 
			}
		}

		return list;
	}

	/**
	 * 设置下载线程数
	 * 
	 * @param count
	 */
	public synchronized void setTaskLimit(Context context, int count) {

		if (count <= 0){
			return;
		}

		// 1，取出当前全部下载任务
		List<DownloadTask<File>> list = getDownloadTaskList();
		// stopAllTask sends onTaskCancel for each task and empties both collections, so addTask
		// below creates new handlers under the new thread count.
		stopAllTask(context);

		mHttpDownload.setHttpThreadCount(count);

		// 2,恢复现有下载
		if(list.size() > 0){

			for(int i=0; i<list.size(); i++){

				DownloadTask<File> task = list.get(i);
				if(task != null){
					// Only the URL and alias are carried over to the restarted task.
					addTask(context, task.url, task.fileAlias);  
				}
			}
		} 
	}

	/**
	 * 报告下载错误
	 * 
	 * @param url
	 * @param error
	 */
	private void onDownloadError(Context context, String url, Error error) {

		for (IDownloadListener listener : mDownloadListeners) {

			listener.onError(context, url, error.code,
					error.message);
		}
	}

	/**
	 * 添加下载任务
	 * 
	 * @param context 
	 * @param url 
	 * @param fileAlias 文件名
	 */
	public synchronized void addTask(Context context, String url, String fileAlias) {

		// Rejects the call before any listener is notified.
		if (context == null || url == null || fileAlias == null) {
			throw new IllegalArgumentException(Error.ERROR_PARAM_NULL_POINTER.message);
		}

		// 1,检查网络是否断开
		if (!NetworkUnit.isNetworkAvailable(context)) {
			// When offline, the error is reported and no task is created.
			onDownloadError(context, url, Error.ERROR_NETWORK_DISCONNECTED);
			return;
		} 

		// 2，检查文件是否已下载
		StringBuffer savePath = new StringBuffer(getDownloadPath(context) + fileAlias);

		// 存在同名文件
		File fileExist = new File(savePath.toString());
		// An existing final file is only reported; the download still goes ahead if the URL is not
		// already queued.
		if (fileExist.exists()) {
			for (IDownloadListener listener : mDownloadListeners) {
				listener.onFileExist(context, url, savePath.toString());
			}
		} 

		// 3,添加新的下载任务
		if (!mDownloadMaps.containsKey(url)) {

			// The handler writes to alias + ".tmp"; rename turns this into the final name on
			// success.
			savePath.append(Downloader.POSTFIX_TEMP);

			HttpHandler<File> handler = mHttpDownload.download(context, url, savePath.toString(), true, callBack);	
			handler.setOnlyWifi(mDownloadOnlyWifi);
			addDownloadTask(url, new DownloadTask<File>(url, fileAlias, savePath.toString(), handler));

			for (IDownloadListener listener : mDownloadListeners) {
				listener.onTaskWaiting(url, true);
			}
			Logger.show("addTask mapsize =" + mDownloadMaps.size()); 
		} else {
			// 4,正在下载中
			for (IDownloadListener listener : mDownloadListeners) {
				listener.onTaskExist(context, url);
			}
		}
	}

	/**
	 * 停止给定任务
	 * 
	 * @param url 
	 */
	public synchronized void stopTask(Context context, String url) {
		DownloadTask<File> task = mDownloadMaps.get(url);

		if(null != task && task.handler != null){
			// The task is removed right after this, so any later callback from this handler fails
			// isNeedToInform.
			task.handler.stop();

			// 通知UI
			for (IDownloadListener listener : mDownloadListeners) {
				// Reports a completed size of 0 and the final path, not the temp path.
				listener.onTaskCancel(context, url, 0, mDownloadDir + task.fileAlias);
			}					

			removeDownloadTask(url);
			Logger.show("stopTask mapsize =" + mDownloadMaps.size());
		}
	}

	/**
	 * 暂停所有下载中的任务
	 */
	public synchronized void stopAllTask(Context context) {

		if(mDownloadMaps.size() > 0){

			String key;
			DownloadTask<File> task;		
			List<String> keyList = new ArrayList<String>();
			// Works on a snapshot because removeDownloadTask changes the index, and stops tasks
			// from the newest to the oldest.
			keyList.addAll(mDownloadIndex);

			for(int i=keyList.size()-1; i>=0; i--){

				key = keyList.get(i);
				task = mDownloadMaps.get(key);

				task.handler.stop(); 		

				// 通知UI
				for (IDownloadListener listener : mDownloadListeners) {
					listener.onTaskCancel(context, task.url, 0, mDownloadDir + task.fileAlias);
				}					

				removeDownloadTask(key);
			}
			Logger.show("stopTask mapsize =" + mDownloadMaps.size());
		}
	}

	/**
	 * 删除指定的下载任务
	 * 
	 * @param url
	 */
	public synchronized void deleteTask(Context context, String url){

		DownloadTask<File> task = mDownloadMaps.get(url);

		if(null != task && task.handler != null){

			task.handler.stop();
			// Unlike stopTask, no listener is notified here. savePath points to the .tmp file
			// unless a rename has already succeeded.
			task.handler.cancel(true); 

			// 删除本地文件
			deleteLocalFile(task.savePath);
			removeDownloadTask(url); 
		}
	}

	/**
	 * 删除本地文件
	 * 
	 * @param filePath
	 */
	private void deleteLocalFile(String filePath){

		if(!TextUtils.isEmpty(filePath)){

			File file = new File(filePath);
			if(file.exists()){
				file.delete();
			}			
		}
	}

	/**
	 * 是否需要通知UI
	 * 	
	 * @param task
	 * @return
	 */
	private boolean isNeedToInform(HttpHandler<File> task, String url){

		DownloadTask<File> thisTask = mDownloadMaps.get(url);

		// Compares the handlers by identity, so a handler from a replaced task never matches.
		return thisTask != null && thisTask.handler != null 
				&& thisTask.handler == task;
	}

	/**
	 * 组装文件完整路径
	 * 
	 * @param url
	 * @return
	 */
	private String getFilePath(String url){
		// Builds the final path from the current download directory and the task's alias.
		return mDownloadDir + mDownloadMaps.get(url).fileAlias;
	}

	/**
	 * 将临时文件重命名为真实文件
	 * 
	 * @param task
	 * @param tempFile
	 * @return
	 */
	private boolean rename(DownloadTask<File> task, File tempFile){

		boolean result = false;

		String path = tempFile.getPath();
		// Cuts off the suffix; for example, ".../a.apk.tmp" becomes ".../a.apk".
		String savePath = path.substring(0,path.length() - Downloader.POSTFIX_TEMP.length());
		File newFile = new File(savePath);

		// 将临时文件重命名为实际文件
		result = tempFile.renameTo(newFile);	

		if(result){
			// 更新保存路径
			task.savePath = savePath;
		}

		return result;
	}
}
