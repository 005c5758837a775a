/*
 * Shows three news items stacked with dividers and turns swipes on them into reloads and
 * selections. onTouchEvent records the down point, handleActionMove locks the gesture to
 * horizontal (one item) or upward vertical (the whole layout) and drags the view with the finger,
 * and on release the handle methods check whether the swipe went far enough to act. A right swipe
 * selects an item, a left swipe drops it and fetches a replacement, and an upward swipe replaces
 * all three. Every fetch goes through requestNewsList, whose callback keeps mNewsList and the
 * titles of mItemViews in step by index. Failed fetches register a network observer that retries
 * them, and a screen-on observer reloads everything once the day changes.
 */
package com.taldarel.lock.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlara.library.util.NetworkUtil;
import com.taldarel.lock.animation.AnimationFactory;
import com.taldarel.lock.api.ObtainListener;
import com.taldarel.lock.api.ResultCode;
import com.taldarel.lock.entity.BaseEntityList;
import com.taldarel.lock.entity.Event;
import com.taldarel.lock.entity.News;
import com.taldarel.lock.entity.Observer;
import com.taldarel.lock.provider.ProviderFatory;
import com.taldarel.lock.utils.DateUtil;
import com.taldarel.lock.utils.ObserverManager;
import com.taldarel.lock.utils.ToastUtil;
import com.taldarel.newslock.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.animation.AnimatorProxy;

import java.util.ArrayList;
import java.util.List;

public class NewsItemsLayout extends LinearLayout {

    /**
     * Both distances are in dip and are converted to pixels in init. The first decides when a move
     * becomes a gesture; the second decides whether a release acts or the view snaps back.
     */
    private static final int MIN_DISTANCE = 30;
    private static final int MIN_EFFECTIVE_DISTANCE = 130;
    /**
     * Gesture states. Only their being different matters.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_HORIZONTAL = 5;
    private static final int STATE_VERTICAL = 6;
    /**
     * The view the current gesture locked onto: an item view for a horizontal swipe, this layout
     * for a vertical one, or null before any gesture. getNewsItemIndex uses it to pick the slot
     * for single-item work.
     */
    private View mTouchedView;
    private float mDownRawX;
    private float mDownRawY;
    private int mMinDistance;
    private int mState;
    private int mMinEffectiveDistance;
    /**
     * Parallel to mItemViews by index. Each slot is null until news for it has arrived.
     */
    private List<News> mNewsList = new ArrayList<News>();
    private View[] mItemViews = new View[3];
    /**
     * Item bounds used for hit-testing the down point. They are filled on the first touch and kept
     * afterwards.
     */
    private RectF[] mItemRects = new RectF[3];
    private Animator mAnimNewsItemsIn;
    private Animator mAnimNewsItemsDroped;
    private Animator mAnimNewsItemSelected;
    private Animator mAnimNewsItemDroped;
    private OnItemListener mItemListener;
    /**
     * Day of the month of the last full load, which ScreenOnObserver compares against.
     */
    private int mDayOfMonth = 0;
    /**
     * Marks an item whose single-item fetch is still pending, so a second left swipe on it does
     * not fetch again.
     */
    private boolean[] mIsSingleNewsLoading = new boolean[3];
    private boolean mIsAllNewsLoading = false;
    private NetworkObserver mNetworkObserver;
    private ScreenOnObserver mScreenOnObserver;
    /**
     * Only the first failure swaps the hint titles for the error hint.
     */
    private boolean mIsFirstTimeError = true;

    public interface OnItemListener {
        void onItemSelected(News news);

        void onItemDroped();
    }

    public NewsItemsLayout(Context context) {
        super(context);
        init(context);
    }

    public NewsItemsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public NewsItemsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setOnItemListener(OnItemListener listener) {
        mItemListener = listener;
    }

    /**
     * A layout taken off the screen stops observing, so the manager does not keep it alive.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ObserverManager.removeScreenOnObserver(mScreenOnObserver);
        ObserverManager.removeNetworkObserver(mNetworkObserver);
    }

    /**
     * Rounds to the nearest pixel. For example, 130 dip at density 2.0 gives 260 + 0.5, which
     * truncates to 260.
     */
    private int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5);
    }

    /**
     * The three null slots are added to mNewsList before the first request, so the callback's
     * set(i, ...) has an index to replace. Children are added as item, divider, item, divider,
     * item, so child indices are not the mItemViews indices. The screen-on observer registered
     * here is removed in onDetachedFromWindow.
     */
    private void init(Context context) {
        mNetworkObserver = new NetworkObserver();
        mMinDistance = dip2px(getContext(), MIN_DISTANCE);
        mMinEffectiveDistance = dip2px(getContext(), MIN_EFFECTIVE_DISTANCE);
        for (int i = 0; i < mItemViews.length; i++) {
            mItemViews[i] = LayoutInflater.from(getContext()).inflate(R.layout.news_list_item, null);
            mNewsList.add(null);
        }
        // mTouchedView is still null here, which is fine because the three-item branches never
        // read the touched view.
        requestNewsList(mTouchedView, 3);
        mDayOfMonth = DateUtil.getCurrentDay();
        addView(mItemViews[0], getItemLayoutParams());
        addView(LayoutInflater.from(getContext()).inflate(R.layout.divider_news_items, null), getDividerLayoutParams());
        addView(mItemViews[1], getItemLayoutParams());
        addView(LayoutInflater.from(getContext()).inflate(R.layout.divider_news_items, null), getDividerLayoutParams());
        addView(mItemViews[2], getItemLayoutParams());
        mScreenOnObserver = new ScreenOnObserver();
        ObserverManager.addScreenOnObserver(mScreenOnObserver);
    }

    /**
     * requestNumber is 3 to refill every item or 1 to refill the item in touchedView. The
     * callbacks branch only on those two values, so any other count is fetched but its result is
     * not shown.
     */
    private void requestNewsList(final View touchedView, final int requestNumber) {
        ProviderFatory.getNewsProvider().obtainNewsList(getContext(), 0, requestNumber, new ObtainListener<List<News>>() {
            @Override
            public void onSucceed(Context context, List<News> result) {
                if (result != null && result.size() > 0) {
                    // A non-empty result cancels any pending retry. An empty one only shows a
                    // toast and leaves the current titles.
                    ObserverManager.removeNetworkObserver(mNetworkObserver);
                    if (requestNumber == 3) {
                        // Each returned entry replaces the news at its index, as its title does;
                        // items past the end of a shorter result keep theirs.
                        for (int i = 0; i < result.size(); i++) {
                            mNewsList.set(i, result.get(i));
                        }
                        setAllNewsItemsTitle(result);
                    } else if (requestNumber == 1) {
                        setSelectedNewsTitle(result);
                    }
                } else {
                    ToastUtil.showShortDurationToast(context, getResources().getString(R.string.error_news_items_no_more));
                }
            }

            @Override
            public void onError(Context context, ResultCode code) {
                // The observer is a single instance, so a later failure overwrites the request
                // stored by an earlier one. The last failed request is the one retried when the
                // network observer fires.
                mNetworkObserver.mRequestNumber = requestNumber;
                mNetworkObserver.mTouchedView = touchedView;
                ObserverManager.addNetworkObserver(mNetworkObserver);
                ToastUtil.showShortDurationToast(getContext(), getResources().getString(R.string.error_network));
                // setErrorMessage changes only titles that still show the initial hint, so items
                // that already loaded keep their news.
                if (mIsFirstTimeError) {
                    mIsFirstTimeError = false;
                    setErrorMessage();
                }
            }

            private void setErrorMessage() {
                String titleHint = getResources().getString(R.string.hint_news_item_title);
                String errorTitleHint = getResources().getString(R.string.error_hint_news_item_title);
                for (int i = 0; i < mItemViews.length; i++) {
                    if (((TextView) mItemViews[i].findViewById(R.id.news_item_title)).getText().equals(titleHint)) {
                        ((TextView) mItemViews[i].findViewById(R.id.news_item_title)).setText(errorTitleHint);
                    }
                }
            }

            @Override
            public void onFinished(Context context, ResultCode code) {
                // Single-item requests come from a swipe on an item or from a retry of one, so
                // touchedView is an item view here. Its loading flag is cleared by matching it
                // against mItemViews.
                if (requestNumber == 1) {
                    for (int i = 0; i < mItemViews.length; i++) {
                        if (touchedView == mItemViews[i]) {
                            mIsSingleNewsLoading[i] = false;
                        }
                    }
                    touchedView.findViewById(R.id.progress_bar_newstitle).setVisibility(View.INVISIBLE);
                } else if (requestNumber == 3) {
                    for (int i = 0; i < mItemViews.length; i++) {
                        mItemViews[i].findViewById(R.id.progress_bar_newstitle).setVisibility(View.INVISIBLE);
                    }
                    mIsAllNewsLoading = false;
                }
            }

            // Titles are set by index for as many entries as the result holds. With two results,
            // item 2 keeps its old title.
            private void setAllNewsItemsTitle(List<News> result) {
                for (int i = 0; i < result.size(); i++) {
                    ((TextView) mItemViews[i].findViewById(R.id.news_item_title)).setText(result.get(i).title);
                }
            }

            // The first entry of the result replaces the news in the slot of the touched item, and
            // its title replaces that item's title.
            private void setSelectedNewsTitle(List<News> result) {
                if (touchedView != null) {
                    for (int i = 0; i < mItemViews.length; i++) {
                        if (touchedView == mItemViews[i]) {
                            mNewsList.set(i, result.get(0));
                        }
                    }
                    ((TextView) touchedView.findViewById(R.id.news_item_title)).setText(result.get(0).title);
                }
            }
        });
    }

    /**
     * Repeats the last failed request when the network observer fires. A single-item retry targets
     * the item whose request failed.
     */
    private class NetworkObserver extends Observer {

        /**
         * Defaults to a full reload. onError overwrites both fields before the observer is
         * registered.
         */
        public int mRequestNumber = 3;
        public View mTouchedView;

        @Override
        public void update() {
            if (mRequestNumber == 3) {
                setAllProgressBarVisible();
            } else {
                mTouchedView.findViewById(R.id.progress_bar_newstitle).setVisibility(View.VISIBLE);
            }
            requestNewsList(mTouchedView, mRequestNumber);
        }
    }

    /**
     * Falls back to 0 when no gesture has happened yet or the gesture was vertical (mTouchedView
     * is this layout). Single-item work then targets the first item.
     */
    private int getNewsItemIndex() {
        if (mTouchedView != null) {
            for (int i = 0; i < mItemViews.length; i++) {
                if (mTouchedView == mItemViews[i]) {
                    return i;
                }
            }
        }
        return 0;
    }

    private boolean isSelectedNewsLoading() {
        return mIsSingleNewsLoading[getNewsItemIndex()];
    }

    private void setAllProgressBarVisible() {
        for (int i = 0; i < mItemViews.length; i++) {
            mItemViews[i].findViewById(R.id.progress_bar_newstitle).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one event for each loaded news item: all three slots when requestNumber is 3, only
     * the touched slot when it is 1. Callers pass 20 with drops and 10 with selections. Nothing is
     * sent when no slot has news, and the callbacks ignore the outcome.
     */
    private void reportEvent(int eventType, int requestNumber) {
        BaseEntityList<Event> reportList = new BaseEntityList<Event>();
        List<Event> events = new ArrayList<Event>();
        if (requestNumber == 3) {
            for (int i = 0; i < requestNumber; i++) {
                if (mNewsList.get(i) != null) {
                    Event event = new Event();
                    event.type = eventType;
                    event.newsId = mNewsList.get(i).id;
                    events.add(event);
                }
            }
        } else if (requestNumber == 1) {
            if (mNewsList.get(getNewsItemIndex()) != null) {
                Event event = new Event();
                event.type = eventType;
                event.newsId = mNewsList.get(getNewsItemIndex()).id;
                events.add(event);
            }
        }
        reportList.list = events;
        if (events.size() > 0) {
            ProviderFatory.getReportProvider().reportEvents(getContext(), reportList, new ObtainListener<Void>() {

                @Override
                public void onSucceed(Context context, Void result) {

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
     * A height of 0 with weight 1 makes the three items share the height left after the 1-pixel
     * dividers equally.
     */
    private LinearLayout.LayoutParams getItemLayoutParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        params.weight = 1;
        return params;
    }

    private LinearLayout.LayoutParams getDividerLayoutParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
    }

    /**
     * Rects are computed once and never refreshed, so they reflect the item positions at the first
     * touch.
     */
    private void initRect() {
        for (int i = 0; i < mItemRects.length; i++) {
            if (mItemRects[i] == null) {
                mItemRects[i] = getRect(mItemViews[i]);
            }
        }
    }

    /**
     * Offsets the item's position inside this layout by this layout's own Y, so the rect can be
     * compared with the raw down point in getTouchedView.
     */
    private RectF getRect(View view) {
        return new RectF(ViewHelper.getX(view), ViewHelper.getY(view) + ViewHelper.getY(this),
                ViewHelper.getX(view) + view.getWidth(), ViewHelper.getY(view) + ViewHelper.getY(this) + view.getHeight());
    }

    /**
     * Returns this layout when the point lies in no item rect, for example over a divider. The
     * horizontal handlers treat that as touching no item.
     */
    private View getTouchedView(float x, float y) {
        View view = this;
        for (int i = 0; i < mItemRects.length; i++) {
            if (mItemRects[i].contains(x, y)) {
                view = mItemViews[i];
                break;
            }
        }
        return view;
    }

    private News getSelectedNews() {
        return mNewsList.get(getNewsItemIndex());
    }

    private void onItemSelected(News news) {
        if (mItemListener != null) {
            mItemListener.onItemSelected(news);
        }
    }

    private void onItemDroped() {
        if (mItemListener != null) {
            mItemListener.onItemDroped();
        }
    }

    /**
     * Any running entry animation is cancelled before it restarts. The animator is built once and
     * reused.
     */
    public void show() {
        cancelAnimatorIn();
        if (mAnimNewsItemsIn == null) {
            mAnimNewsItemsIn = AnimationFactory.getNewsItemsIn(mItemViews[0], mItemViews[1], mItemViews[2], this);
        }
        mAnimNewsItemsIn.start();
    }

    private void cancelAnimatorIn() {
        if (mAnimNewsItemsIn != null) {
            mAnimNewsItemsIn.cancel();
        }
    }

    private void cancelAnimatorDroped() {
        if (mAnimNewsItemsDroped != null) {
            mAnimNewsItemsDroped.cancel();
        }
    }

    /**
     * Always returns true, so the layout keeps receiving the rest of the gesture after DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        initRect();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mState = STATE_NONE;
                mDownRawY = event.getRawY();
                mDownRawX = event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                int distanceX = (int) (event.getRawX() - mDownRawX);
                int distanceY = (int) (event.getRawY() - mDownRawY);
                int distanceXABS = Math.abs(distanceX);
                int distanceYABS = Math.abs(distanceY);
                handleActionMove(distanceX, distanceY, distanceXABS, distanceYABS);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Removes the pressed background set when the horizontal gesture started. CANCEL
                // is treated like UP, so an interrupted swipe still resolves or snaps back.
                if (mTouchedView != null && mTouchedView != this) {
                    mTouchedView.setBackgroundDrawable(null);
                }
                switch (mState) {
                    case STATE_HORIZONTAL:
                        handleStateHorizontal(event);
                        break;
                    case STATE_VERTICAL:
                        handleStateVertical(event);
                        break;
                    default:
                        break;
                }
                mState = STATE_NONE;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Only upward swipes ever reach the vertical state. A release farther than the effective
     * distance above the down point plays the drop animation and requests three new items. The
     * refetch is skipped while a full reload is pending, but the event report still goes out. Any
     * shorter release snaps the layout back.
     */
    private void handleStateVertical(MotionEvent event) {
        int distanceYABS = (int) Math.abs(event.getRawY() - mDownRawY);
        if (distanceYABS > mMinEffectiveDistance) {
            if (event.getRawY() < mDownRawY) {
                cancelAnimatorDroped();
                if (mAnimNewsItemsDroped == null) {
                    mAnimNewsItemsDroped = AnimationFactory.getNewsItemsDroped(this);
                }
                mAnimNewsItemsDroped.start();
                if (!AnimatorProxy.NEEDS_PROXY) {
                    AnimatorProxy.wrap(this).setTranslationY(0);
                }
                if (!mIsAllNewsLoading) {
                    mIsAllNewsLoading = true;
                    setAllProgressBarVisible();
                    requestNewsList(mTouchedView, 3);
                }
                reportEvent(20, 3);
            } else {
                AnimatorProxy.wrap(this).setTranslationY(0);
            }
        } else {
            AnimatorProxy.wrap(this).setTranslationY(0);
        }
    }

    /**
     * Does nothing when the down point was not on an item. Past the effective distance, moving
     * right selects the item and moving left drops it; a shorter swipe returns the item to its
     * place.
     */
    private void handleStateHorizontal(MotionEvent event) {
        if (mTouchedView != this) {
            int distanceXABS = (int) Math.abs(event.getRawX() - mDownRawX);
            if (distanceXABS > mMinEffectiveDistance) {
                if (event.getRawX() > mDownRawX) {
                    handleRightDrag();
                } else {
                    handleLeftDrag();
                }
            } else {
                AnimatorProxy.wrap(mTouchedView).setTranslationX(0);
            }
        }
    }

    /**
     * A new animator is built on every drop because it is bound to the touched item. The
     * animation, the report and the listener call happen even when the refetch is skipped because
     * this item or all items are already loading.
     */
    private void handleLeftDrag() {
        mAnimNewsItemDroped = AnimationFactory.getNewsItemDroped(mTouchedView);
        mAnimNewsItemDroped.start();
        if (!AnimatorProxy.NEEDS_PROXY) {
            AnimatorProxy.wrap(mTouchedView).setTranslationX(0);
        }
        if (!isSelectedNewsLoading() && !mIsAllNewsLoading) {
            mIsSingleNewsLoading[getNewsItemIndex()] = true;
            mTouchedView.findViewById(R.id.progress_bar_newstitle).setVisibility(View.VISIBLE);
            requestNewsList(mTouchedView, 1);
        }
        reportEvent(20, 1);
        onItemDroped();
    }

    /**
     * Selection needs loaded news for the item and a connected network. Otherwise the user gets a
     * network toast and the item snaps back.
     */
    private void handleRightDrag() {
        News news = getSelectedNews();
        if (news != null && NetworkUtil.isNetworkConnected(getContext())) {
            // The defaults, items 0 and 1, are the untouched pair when item 2 was swiped.
            View unTouchedItem1 = mItemViews[0];
            View unTouchedItem2 = mItemViews[1];
            if (mTouchedView == mItemViews[0]) {
                unTouchedItem1 = mItemViews[1];
                unTouchedItem2 = mItemViews[2];
            } else if (mTouchedView == mItemViews[1]) {
                unTouchedItem1 = mItemViews[0];
                unTouchedItem2 = mItemViews[2];
            }
            mAnimNewsItemSelected = AnimationFactory.getNewsItemSelected(mTouchedView, unTouchedItem1, unTouchedItem2, this);
            mAnimNewsItemSelected.start();
            if (!AnimatorProxy.NEEDS_PROXY) {
                AnimatorProxy.wrap(mTouchedView).setTranslationX(0);
            }
            // Selecting an item also fetches a replacement for it, so the slot shows fresh news
            // after selection.
            mTouchedView.findViewById(R.id.progress_bar_newstitle).setVisibility(View.VISIBLE);
            requestNewsList(mTouchedView, 1);
            reportEvent(10, 1);
            onItemSelected(news);
        } else {
            ToastUtil.showShortDurationToast(getContext(), getResources().getString(R.string.error_network));
            AnimatorProxy.wrap(mTouchedView).setTranslationX(0);
        }
    }

    /**
     * The direction is decided once per gesture, at the first move past the minimum distance on
     * either axis. For example, with a minimum of 45 px, dx 50 and dy -40 lock horizontal because
     * 50 > 40. A mostly downward move leaves the state NONE, so later moves are checked again.
     */
    private void handleActionMove(int distanceX, int distanceY, int distanceXABS, int distanceYABS) {
        if (mState == STATE_NONE && (distanceXABS > mMinDistance || distanceYABS > mMinDistance)) {
            if (distanceXABS > distanceYABS) {
                mState = STATE_HORIZONTAL;
                // The hit test uses the down point, not the current one, so the item under the
                // first touch is the one that moves.
                mTouchedView = getTouchedView(mDownRawX, mDownRawY);
                if (mTouchedView != this) {
                    mTouchedView.setBackgroundResource(R.drawable.bg_home_press);
                }
            } else if (distanceY < 0) {
                mState = STATE_VERTICAL;
                mTouchedView = this;
            }
        }
        switch (mState) {
            case STATE_HORIZONTAL:
                if (mTouchedView != this) {
                    AnimatorProxy.wrap(mTouchedView).setTranslationX(distanceX);
                }
                break;
            case STATE_VERTICAL:
                AnimatorProxy.wrap(mTouchedView).setTranslationY(distanceY);
                break;
            default:
                break;
        }
    }

    /**
     * Reloads all items on the first screen-on of a new day once the current hour is above 4.
     * Before then mDayOfMonth stays unchanged, so a later screen-on checks again.
     */
    private class ScreenOnObserver extends Observer {
        @Override
        public void update() {
            if (mDayOfMonth != DateUtil.getCurrentDay()) {
                if (DateUtil.getCurrentHour() > 4) {
                    mDayOfMonth = DateUtil.getCurrentDay();
                    setAllProgressBarVisible();
                    requestNewsList(mTouchedView, 3);
                }
            }
        }
    }
}
