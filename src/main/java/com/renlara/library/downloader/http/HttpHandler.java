package com.renlara.library.downloader.http;

import android.content.Context;
import android.os.AsyncTask;

import com.renlara.library.downloader.exception.DownloadException;
import com.renlara.library.downloader.exception.Error;
import com.renlara.library.util.NetworkUtil;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

/**
 * Runs one GET described by DownloadParams into params.savePath and reports to the callback on
 * the main thread. The file is written at absolute offsets, so a stopped handler that still
 * writes one last block while a new handler resumes the same file writes the same bytes.
 */
public class HttpHandler<T> extends AsyncTask<DownloadParams, Object, Object> {
    private static final int UPDATE_START = 1;
    private static final int UPDATE_LOADING = 2;
    private static final int TIMEOUT = 30 * 1000;

    private final AjaxCallBack<T> callBack;
    private volatile boolean isStop = false;
    private volatile boolean onlyWifi = false;

    private Context context;
    private String url;
    private String savePath;
    private long total;

    public HttpHandler(AjaxCallBack<T> callBack) {
        this.callBack = callBack;
    }

    /**
     * Ends the read loop; the task then reports Error.USER_SOTP instead of any other result.
     */
    public void stop() {
        isStop = true;
    }

    public void setOnlyWifi(boolean onlyWifi) {
        this.onlyWifi = onlyWifi;
    }

    @Override
    protected Object doInBackground(DownloadParams... params) {
        DownloadParams param = params[0];
        context = param.context;
        url = param.request.getURI().toString();
        savePath = param.savePath;
        try {
            checkState();
            publishProgress(UPDATE_START);
            return download(param);
        } catch (DownloadException e) {
            return e;
        }
    }

    private File download(DownloadParams param) throws DownloadException {
        File file = new File(savePath);
        long offset = param.isResume && file.exists() ? file.length() : 0;

        HttpURLConnection conn;
        int code;
        try {
            conn = (HttpURLConnection) param.request.getURI().toURL().openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Without this Android asks for gzip and then hides Content-Length.
            conn.setRequestProperty("Accept-Encoding", "identity");
            for (Header header : param.request.getAllHeaders()) {
                conn.setRequestProperty(header.getName(), header.getValue());
            }
            if (offset > 0) {
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            code = conn.getResponseCode();
        } catch (IOException | IllegalArgumentException e) {
            throw new DownloadException(Error.ERROR_SERVICE, 0);
        }

        try {
            if (code == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                throw new DownloadException(Error.ERROR_FILE_POSITION_OVER_RANGE, code);
            }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new DownloadException(Error.ERROR_SERVICE, code);
            }
            long length = conn.getContentLengthLong();
            if (length < 0) {
                throw new DownloadException(Error.ERROR_UNKNOWN_TOTAL_SIZE, code);
            }
            if (code == HttpURLConnection.HTTP_OK) {
                offset = 0;
            }
            total = offset + length;
            readBody(conn, file, offset);
            return file;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * A body that ends early (read returns -1, as Java's HttpURLConnection does when the server
     * closes before Content-Length bytes) ends normally with the short file.
     */
    private void readBody(HttpURLConnection conn, File file, long offset) throws DownloadException {
        // A handler stopped while it connected leaves the file to the one that replaced it.
        checkState();
        try (InputStream in = conn.getInputStream(); RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            if (offset == 0) {
                out.setLength(0);
            }
            out.seek(offset);
            byte[] buffer = new byte[8192];
            long current = offset;
            long lastTime = now();
            long lastCurrent = current;
            int len;
            while (!isStop && (len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                current += len;

                checkState();
                long now = now();
                if (callBack.isProgress() && now - lastTime >= callBack.getRate()) {
                    float speed = (current - lastCurrent) * 1000f / (now - lastTime);
                    long remainTime = speed > 0 ? (long) ((total - current) / speed) : 0;
                    publishProgress(UPDATE_LOADING, current, speed, remainTime);
                    lastTime = now;
                    lastCurrent = current;
                }
            }
            checkState();
        } catch (IOException e) {
            checkState();
            throw new DownloadException(Error.ERROR_IOEXCEPTION, 0);
        }
    }

    private static long now() {
        return System.nanoTime() / 1000000;
    }

    private void checkState() throws DownloadException {
        if (isStop) {
            throw new DownloadException(Error.USER_SOTP, 0);
        }
        if (onlyWifi && NetworkUtil.getNetworkType(context) != NetworkUtil.NETWORK_WIFI) {
            throw new DownloadException(Error.ERROR_ONLY_WIFI, 0);
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        if ((Integer) values[0] == UPDATE_START) {
            callBack.onStart(context, this, url, savePath);
        } else {
            callBack.onLoading(context, this, url, total, (Long) values[1], (Float) values[2], (Long) values[3]);
        }
    }

    /**
     * A handler stopped before this runs reports Error.USER_SOTP even if its body had finished.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(Object result) {
        if (isStop) {
            result = new DownloadException(Error.USER_SOTP, 0);
        }
        if (result instanceof DownloadException) {
            callBack.onFailure(context, this, url, (DownloadException) result);
        } else {
            callBack.onSuccess(context, this, url, (T) result, total);
        }
    }
}
