/*
 * Shows news articles as horizontally swiped pages, each a WebView, on top of the three-view pager
 * base class. mIdList maps each page index to a news id, and bindView uses that id to look up the
 * article body in the detail cache manager. show appends a news item as the newest page and jumps
 * to it. Pages past the end of the list are filled lazily: a null placeholder id is appended and
 * the provider is asked for a detail with no id. When a reply with content arrives, its id goes
 * into that slot, it is cached, and any live view showing that index is rebound.
 */
package com.taldarel.lock.view.pager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.taldarel.lock.api.ObtainListener;
import com.taldarel.lock.api.ResultCode;
import com.taldarel.lock.entity.News;
import com.taldarel.lock.provider.ProviderFatory;
import com.taldarel.lock.utils.ConfigUtil;
import com.taldarel.lock.utils.NewsDetailCacheManager;
import com.taldarel.newslock.R;

import java.util.ArrayList;
import java.util.List;

public class DetailPageView extends PageView {

    private NewsDetailCacheManager mNewsDetailCacheManager;
    /**
     * Because the count is Integer.MAX_VALUE, the pager's clamping never stops forward paging.
     * Moving past the known ids sends getView into bindView's else branch, which requests another
     * article.
     */
    private int mPageCount = Integer.MAX_VALUE;
    /**
     * The list position is the page number. An entry is null while the request for that page has
     * not yet returned content.
     */
    private List<Integer> mIdList;

    public DetailPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DetailPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Both constructors call this after super. The horizontal orientation is set before the first
     * measure and layout.
     */
    public void init() {
        mOrientation = ORIENTATION_HORIZONTAL;
        mNewsDetailCacheManager = new NewsDetailCacheManager();
        mIdList = new ArrayList<Integer>();
    }

    @Override
    protected int getPageCount() {
        return mPageCount;
    }

    /**
     * The new page index is the list size before the add, so with three ids stored the news
     * becomes page 3. requestNewsDetail fetches only when the news has no content. setPage then
     * rebuilds the previous, current and next views around that index.
     */
    public void show(News news) {
        int page = mIdList.size();
        mIdList.add(news.id);
        requestNewsDetail(news, page);
        setPage(page);
    }

    /**
     * Clears the cached details and the id list together, so no page index points at a dropped
     * cache entry.
     */
    public void clearCache() {
        mNewsDetailCacheManager.clear(getContext());
        mIdList.clear();
    }

    /**
     * Removes both the cache entry and the id of the newest page. When the list is empty this does
     * nothing.
     */
    public void removeLastNews() {
        if (mIdList.size() > 0) {
            mNewsDetailCacheManager.remove(getContext(), mIdList.get(mIdList.size() - 1));
            mIdList.remove(mIdList.size() - 1);
        }
    }

    @Override
    protected View getView(int position, View convertView, ViewGroup parent) {
        // convertView is a detached view handed back by PageView; reusing it avoids inflating
        // another WebView.
        if (null == convertView) {
            convertView = makeNewView();
        }
        bindView(convertView, position);
        return convertView;
    }

    /**
     * Inflated with a null parent because PageView adds the view itself. The Holder is stored as
     * the tag, which bindView and the request callback read back.
     */
    private View makeNewView() {
        Holder holder = new Holder(LayoutInflater.from(getContext()).inflate(
                R.layout.news_detail_page, null));
        holder.mPagerItemView.setTag(holder);
        return holder.mPagerItemView;
    }

    protected void bindView(View convertView, final int position) {
        Holder holder = (Holder) convertView.getTag();
        News info = null;
        // A known page is bound from the cache by its id. Any other position shows the progress
        // bar and starts a fetch for a new article.
        if (position < mIdList.size()) {
            info = mNewsDetailCacheManager.get(getContext(), mIdList.get(position));
            holder.bindView(info);
        } else {
            holder.bindView(null);
            mIdList.add(null);// 填充空位，稍后就会被设置正确的news id
            // info is still null here, so the request is sent with a null id.
            requestNewsDetail(info, position);
        }
    }

    private void requestNewsDetail(News info, final int index) {
        // An item that already has content needs no fetch.
        if (info != null && !TextUtils.isEmpty(info.content)) {
            // self-sufficient
        } else {
            Integer id = null;
            if (info != null) {
                id = info.id;
            }
            ProviderFatory.getNewsProvider().obtainNewsDetail(getContext(), id,
                    new ObtainListener<News>() {
                        @Override
                        public void onSucceed(Context context, News info) {
                            // Replies that are null or have empty content are ignored, so the page
                            // keeps showing its progress bar.
                            if (info != null) {
                                if (!TextUtils.isEmpty(info.content)) {
                                    // Replaces the null placeholder with the real id so later
                                    // binds of this index find the cached detail.
                                    if (index < mIdList.size()) {
                                        mIdList.set(index, info.id);
                                    }
                                    mNewsDetailCacheManager.put(context, info);

                                    // The reply can arrive after the user has paged on, so the
                                    // index is compared with the current page and both neighbours.
                                    // Only the view now holding that index is rebound; for
                                    // example, index 4 with current page 5 rebinds mPreviousView.
                                    if (getCurrentPage() == index && mCurrentView != null) {
                                        ((Holder) mCurrentView.getTag()).bindView(info);
                                    }
                                    if (index == getCurrentPage() - 1 && mPreviousView != null) {
                                        ((Holder) mPreviousView.getTag()).bindView(info);
                                    }
                                    if (index == getCurrentPage() + 1 && mNextView != null) {
                                        ((Holder) mNextView.getTag()).bindView(info);
                                    }

                                    invalidate();
                                }
                            }
                        }

                        @Override
                        public void onError(Context context, ResultCode code) {
                        }

                        @Override
                        public void onFinished(Context context, ResultCode code) {
                        }
                    });
        }
    }

    /**
     * Caches the page root, its WebView and its progress bar, so rebinding a recycled page needs
     * no view lookups.
     */
    static class Holder {
        private View mPagerItemView;
        private WebView mWebView;
        private ProgressBar mProgressView;

        private Holder(View pagerItemView) {
            mPagerItemView = pagerItemView;
            mWebView = (WebView) pagerItemView.findViewById(R.id.news_detail_content);
            mProgressView = (ProgressBar) pagerItemView.findViewById(R.id.news_detail_progress);

            initWebViewSettings(mWebView);
        }

        @SuppressLint("NewApi")
        private void initWebViewSettings(WebView aWebView) {
            aWebView.clearCache(true);
            aWebView.setHorizontalScrollBarEnabled(false);
            // Link targets are loaded inside the same WebView instead of being handed to another
            // app.
            aWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });

            aWebView.cancelLongPress();
            // Consuming long clicks suppresses the WebView's default long-press handling.
            aWebView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            WebSettings ws = aWebView.getSettings();
            ws.setSupportZoom(false);
            ws.setJavaScriptEnabled(false);
            ws.setCacheMode(WebSettings.LOAD_DEFAULT);
            ws.setDefaultTextEncodingName("utf-8");
            // SINGLE_COLUMN lays the article out to fit the page width, which matches the disabled
            // horizontal scrollbar.
            ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            ws.setRenderPriority(WebSettings.RenderPriority.HIGH);

            // The background is made transparent in three ways so the page layout behind the
            // WebView shows through.
            aWebView.setBackgroundColor(Color.TRANSPARENT);
            aWebView.setBackgroundDrawable(new ColorDrawable(aWebView.getContext()
                    .getResources().getColor(android.R.color.transparent)));
            aWebView.getBackground().setAlpha(0);

            // Build.VERSION.SDK is a string and is parsed here; HONEYCOMB is the first API level
            // with setLayerType, so older devices skip this call.
            int currVer = Integer.valueOf(android.os.Build.VERSION.SDK);
            if (currVer >= Build.VERSION_CODES.HONEYCOMB) { // android 3.0及以上使用软件层渲染
                aWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }
        }

        /**
         * With content, the HTML is loaded and the progress bar is hidden. Without content, the
         * progress bar is shown and the WebView is emptied, so a recycled view does not keep
         * showing the previous article.
         */
        private void bindView(News news) {
            if (news != null && !TextUtils.isEmpty(news.content)) {
                // The image-blocking setting is applied before loading so it takes effect for this
                // article's images.
                setLoadImage(mWebView.getContext());

                mWebView.loadDataWithBaseURL(null, news.content, "text/html", "utf-8", null);
                mWebView.setVisibility(View.VISIBLE);
                mProgressView.setVisibility(View.GONE);
            } else {
                mProgressView.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
                mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            }
        }

        private void setLoadImage(Context context) {
            // With the Wi-Fi only image option on, network images are blocked unless Wi-Fi is
            // connected (a device without Wi-Fi has no Wi-Fi network info); with the option off
            // they always load.
            if (ConfigUtil.isWifiDownloadImage(context)) {
                ConnectivityManager connMgr = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiNetInfo = connMgr
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                mWebView.getSettings().setBlockNetworkImage(
                        wifiNetInfo == null || !wifiNetInfo.isConnected());
            } else {
                mWebView.getSettings().setBlockNetworkImage(false);
            }
        }
    }
}
