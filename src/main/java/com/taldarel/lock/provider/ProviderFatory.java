/*
 * Holds one NewsProvider and one ReportProvider, created when the class loads and returned to
 * every caller. Each provider method passes its arguments unchanged to one JikeApi call and
 * returns nothing itself, so results reach the caller only through the ObtainListener.
 */
package com.taldarel.lock.provider;

import android.content.Context;

import com.taldarel.lock.api.JikeApi;
import com.taldarel.lock.api.ObtainListener;
import com.taldarel.lock.entity.BaseEntityList;
import com.taldarel.lock.entity.Event;
import com.taldarel.lock.entity.News;

import java.util.List;

/**
 * Gives the views their data sources; both hand on to JikeApi.
 */
public class ProviderFatory {

    /**
     * Static finals, so every caller shares the same two instances; the providers hold no state of
     * their own.
     */
    private static final NewsProvider NEWS_PROVIDER = new NewsProvider();
    private static final ReportProvider REPORT_PROVIDER = new ReportProvider();

    public static NewsProvider getNewsProvider() {
        return NEWS_PROVIDER;
    }

    public static ReportProvider getReportProvider() {
        return REPORT_PROVIDER;
    }

    public static class NewsProvider {
        public void obtainNewsList(Context context, int offset, int count, ObtainListener<List<News>> listener) {
            JikeApi.requestNews(context, offset, count, listener);
        }

        public void obtainNewsDetail(Context context, Integer id, ObtainListener<News> listener) {
            JikeApi.requestNewsDetail(context, id, listener);
        }
    }

    public static class ReportProvider {
        public void reportEvents(Context context, BaseEntityList<Event> events, ObtainListener<Void> listener) {
            JikeApi.reportEvents(context, events, listener);
        }
    }
}
