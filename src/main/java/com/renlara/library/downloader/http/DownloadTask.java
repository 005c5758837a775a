/*
 * Holds the mutable state of one download: URL, display alias, save path, handler and progress
 * figures. The copy constructor duplicates the descriptive fields. It leaves handler null and
 * resets state to 0.
 */
package com.renlara.library.downloader.http;

public class DownloadTask<T> {
    public String url;
    public HttpHandler<T> handler;
    public int state;
    public String fileAlias;
    public float progress;
    public float speed;
    public long remainTime;
    public String savePath;

    /**
     * The raw parameter type means the copy's T is unrelated to the source task's.
     */
    public DownloadTask(DownloadTask task) {
        this.url = task.url;
        this.state = 0;
        this.fileAlias = task.fileAlias;
        this.progress = task.progress;
        this.speed = task.speed;
        this.remainTime = task.remainTime;
        this.savePath = task.savePath;
    }

    public DownloadTask(String url, String fileAlias, String savePath, HttpHandler<T> handler) {
        this.url = url;
        this.fileAlias = fileAlias;
        this.savePath = savePath;
        this.handler = handler;
        this.state = 0;
    }
}
