/*
 * Writes a News object as UTF-8 JSON through one shared JsonBuilder and reads it back, using a
 * news_detail folder under the files directory with the id as the file name. put overwrites any
 * earlier file for that id, get parses it back, remove deletes one file, and clear empties the
 * folder. Every method reaches the folder through getDir, which creates it on demand. Read, write
 * and parse failures are printed, and then give null or do nothing.
 */
package com.taldarel.lock.utils;

import android.content.Context;

import com.renlara.library.json.JsonBuilder;
import com.taldarel.lock.entity.News;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps news details as JSON files in the app's own storage, one file per news id.
 */
public class NewsDetailCacheManager {

    private final JsonBuilder mJsonBuilder = new JsonBuilder();

    private File getDir(Context context) {
        File dir = new File(context.getFilesDir(), "news_detail");
        // The mkdirs result is ignored because the folder may already exist, and every caller only
        // needs it present before building a file path.
        dir.mkdirs();
        return dir;
    }

    public News get(Context context, Integer id) {
        if (id == null) {
            return null;
        }
        File file = new File(getDir(context), String.valueOf(id));
        if (!file.exists()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            // The buffer is sized to the file length. The loop below fills it, because one read
            // may return fewer bytes than asked.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            int count;
            // The loop ends when the buffer is full or the stream reaches its end, whichever comes
            // first.
            while (read < data.length && (count = in.read(data, read, data.length - read)) != -1) {
                read += count;
            }
            in.close();
            // Any I/O or parse exception drops into the catch and yields null, the same result as
            // a missing file.
            return mJsonBuilder.fromJson(new String(data, "UTF-8"), News.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void put(Context context, News news) {
        if (news == null || news.id == null) {
            return;
        }
        try {
            // FileOutputStream truncates any earlier file for this id, so put replaces the stored
            // object rather than merging with it.
            FileOutputStream out = new FileOutputStream(new File(getDir(context), String.valueOf(news.id)));
            out.write(mJsonBuilder.toJson(news).getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void remove(Context context, Integer id) {
        if (id != null) {
            new File(getDir(context), String.valueOf(id)).delete();
        }
    }

    public void clear(Context context) {
        // listFiles gives null if the folder cannot be listed. Only entries directly inside the
        // folder are deleted.
        File[] files = getDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
