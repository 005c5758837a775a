/*
 * Implements a paging ViewGroup that holds at most three children: the views for the previous,
 * current and next page. Page n is laid out at n times the page size along the paging axis, so the
 * scroll offset alone decides what is visible. Subclasses supply the page count and create or
 * rebind page views through getView, which is offered a detached view to reuse. setPage rebuilds
 * all three slots at once, while snapToPage animates the scroll with a Scroller and rotates the
 * slots toward the target, recycling the view that drops out. The specs saved in onMeasure size
 * any views created during snapping.
 */
package com.taldarel.lock.view.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public abstract class PageView extends ViewGroup {

    public static final int ORIENTATION_VERTICAL = 1;
    public static final int ORIENTATION_HORIZONTAL = 2;

    /**
     * Velocity is in pixels per second, because computeCurrentVelocity is called with 1000.
     */
    private static final int SNAP_VELOCITY = 600;

    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;

    private VelocityTracker mVelocityTracker;
    private Scroller mScroller;
    private float mLastMotionX;
    private float mLastMotionY;
    /**
     * Saved so views created while snapping, outside a measure pass, can be measured and laid out
     * at the parent's size.
     */
    private int mWidthMeasureSpec;
    private int mHeightMeasureSpec;
    /**
     * onInterceptTouchEvent sets this to scrolling once a drag along the paging axis passes the
     * touch slop, or when a snap animation is still running at ACTION_DOWN.
     */
    private int mTouchState = TOUCH_STATE_REST;
    private int mTouchSlop;

    /**
     * Subclasses set this before the first layout; every offset calculation branches on it.
     */
    protected int mOrientation = ORIENTATION_VERTICAL;
    protected int mCurrentPage;
    /**
     * These three are the only attached children; a view that leaves a slot is detached and
     * offered to getView for reuse.
     */
    protected View mPreviousView;
    protected View mCurrentView;
    protected View mNextView;

    public PageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        mCurrentPage = 0;
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public PageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private LayoutParams getDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Places the current page at its page offset with its neighbours directly before and after it.
     * For example, at width 1080 and page 2, previous spans 1080–2160, current 2160–3240 and next
     * 3240–4320. The previous view's measured width is reused for the current view; all children
     * are measured with the parent's spec, so the sizes agree.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mOrientation == ORIENTATION_VERTICAL) {
            int height = MeasureSpec.getSize(mHeightMeasureSpec);
            int top = height * mCurrentPage;
            int childHeight = height;
            if (mPreviousView != null) {
                childHeight = mPreviousView.getMeasuredHeight();
                mPreviousView.layout(0, top - childHeight, mPreviousView.getMeasuredWidth(), top);
            }
            if (mCurrentView != null) {
                mCurrentView.layout(0, top, mCurrentView.getMeasuredWidth(), top + childHeight);
                top += childHeight;
            }
            if (mNextView != null) {
                childHeight = mNextView.getMeasuredHeight();
                mNextView.layout(0, top, mNextView.getMeasuredWidth(), top + childHeight);
                top += childHeight;
            }
        } else {
            int width = MeasureSpec.getSize(mWidthMeasureSpec);
            int left = width * mCurrentPage;
            int childWidth = width;
            if (mPreviousView != null) {
                childWidth = mPreviousView.getMeasuredWidth();
                mPreviousView.layout(left - childWidth, 0, left, mPreviousView.getMeasuredHeight());
            }
            if (mCurrentView != null) {
                mCurrentView.layout(left, 0, left + childWidth, mCurrentView.getMeasuredHeight());
                left += childWidth;
            }
            if (mNextView != null) {
                childWidth = mNextView.getMeasuredWidth();
                mNextView.layout(left, 0, left + childWidth, mNextView.getMeasuredHeight());
                left += childWidth;
            }
        }
    }

    /**
     * Both dimensions must be EXACTLY, because one page equals the view's own size; any other mode
     * throws IllegalStateException. The scroll is re-aligned to the current page here, so after a
     * resize or setPage, page 3 at width 1080 sits at scrollX 3240.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ScrollLayout only canmCurScreen run at EXACTLY mode!");
        }

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ScrollLayout only can run at EXACTLY mode!");
        }
        if (mPreviousView != null) {
            mPreviousView.measure(widthMeasureSpec, heightMeasureSpec);
        }
        if (mCurrentView != null) {
            mCurrentView.measure(widthMeasureSpec, heightMeasureSpec);
        }
        if (mNextView != null) {
            mNextView.measure(widthMeasureSpec, heightMeasureSpec);
        }
        mWidthMeasureSpec = widthMeasureSpec;
        mHeightMeasureSpec = heightMeasureSpec;

        if (mOrientation == ORIENTATION_VERTICAL) {
            scrollTo(0, mCurrentPage * height);
        } else {
            scrollTo(mCurrentPage * width, 0);
        }
    }

    /**
     * Rounds the scroll offset to the nearest page by adding half a page before integer division.
     * At width 1080, scrollX 1700 gives (1700 + 540) / 1080 = 2, while scrollX 1600 gives 1.
     */
    public void snapToDestination() {
        int screenIndex = 0;
        if (mOrientation == ORIENTATION_VERTICAL) {
            final int height = getHeight();
            screenIndex = (getScrollY() + (height / 2)) / height;
        } else {
            final int screenWidth = getWidth();
            screenIndex = (getScrollX() + (screenWidth / 2)) / screenWidth;
        }

        snapToPage(screenIndex);
    }

    /**
     * The target is clamped to [0, getPageCount() - 1]. The animation lasts two milliseconds per
     * pixel, so a 1080 px move takes 2160 ms. The slots are rotated immediately, before the
     * animation runs. If the offset already matches the target, the method returns without
     * touching the slots.
     */
    public void snapToPage(int whichPage) {
        whichPage = Math.max(0, Math.min(whichPage, getPageCount() - 1));
        if (mOrientation == ORIENTATION_VERTICAL) {
            if (getScrollY() != (whichPage * getHeight())) {
                final int delta = whichPage * getHeight() - getScrollY();
                mScroller.startScroll(0, getScrollY(), 0, delta, Math.abs(delta) * 2);
                if (mCurrentPage > whichPage) {
                    snapToPreviousPage(whichPage);
                } else if (mCurrentPage < whichPage) {
                    snapToNextPage(whichPage);
                }
                // The invalidate makes computeScroll run, and computeScroll drives the Scroller
                // frame by frame.
                invalidate();
            }
        } else {
            if (getScrollX() != (whichPage * getWidth())) {
                final int delta = whichPage * getWidth() - getScrollX();
                mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
                if (mCurrentPage > whichPage) {
                    snapToPreviousPage(whichPage);
                } else if (mCurrentPage < whichPage) {
                    snapToNextPage(whichPage);
                }
                invalidate();
            }
        }
    }

    /**
     * Rotates the slots backwards: the old next view is detached and offered as convertView,
     * current becomes next and previous becomes current. The new previous view is laid out
     * directly one page before whichPage, because no layout pass follows. At page 0 the previous
     * slot becomes null and the old next view stays detached.
     */
    private void snapToPreviousPage(int whichPage) {
        mCurrentPage = whichPage;
        if (mNextView != null) {
            detachViewFromParent(mNextView);
        }
        View convertView = mNextView;
        mNextView = mCurrentView;
        mCurrentView = mPreviousView;
        if (whichPage - 1 >= 0) {
            mPreviousView = getView(whichPage - 1, convertView, this);
            // A different view is a new child, so it is measured and added. The same view was only
            // detached above, so it is reattached with its earlier measurement.
            if (mPreviousView != convertView) {
                mPreviousView.measure(mWidthMeasureSpec, mHeightMeasureSpec);
                addViewInLayout(mPreviousView, -1, getDefaultLayoutParams(), true);
            } else {
                attachViewToParent(mPreviousView, -1, getDefaultLayoutParams());
            }
            if (mOrientation == ORIENTATION_VERTICAL) {
                int height = MeasureSpec.getSize(mHeightMeasureSpec);
                int top = height * whichPage;
                mPreviousView.layout(0, top - height, MeasureSpec.getSize(mWidthMeasureSpec), top);
            } else {
                int width = MeasureSpec.getSize(mWidthMeasureSpec);
                int left = width * whichPage;
                mPreviousView.layout(left - width, 0, left, MeasureSpec.getSize(mHeightMeasureSpec));
            }
        } else {
            mPreviousView = null;
        }
    }

    /**
     * Mirrors snapToPreviousPage: the old previous view is recycled into the next slot, which is
     * laid out one page after whichPage. On the last page the next slot becomes null.
     */
    private void snapToNextPage(int whichPage) {
        mCurrentPage = whichPage;
        if (mPreviousView != null) {
            detachViewFromParent(mPreviousView);
        }

        View convertView = mPreviousView;
        mPreviousView = mCurrentView;
        mCurrentView = mNextView;
        if (whichPage + 1 < getPageCount()) {
            mNextView = getView(whichPage + 1, convertView, this);
            if (mNextView != convertView) {
                mNextView.measure(mWidthMeasureSpec, mHeightMeasureSpec);
                addViewInLayout(mNextView, -1, getDefaultLayoutParams(), true);
            } else {
                attachViewToParent(mNextView, -1, getDefaultLayoutParams());
            }
            if (mOrientation == ORIENTATION_VERTICAL) {
                int height = MeasureSpec.getSize(mHeightMeasureSpec);
                int top = height * whichPage;
                mNextView.layout(0, top + height, MeasureSpec.getSize(mWidthMeasureSpec), top
                        + height * 2);
            } else {
                int width = MeasureSpec.getSize(mWidthMeasureSpec);
                int left = width * whichPage;
                mNextView.layout(left + width, 0, left + width * 2,
                        MeasureSpec.getSize(mHeightMeasureSpec));
            }
        } else {
            mNextView = null;
        }
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public void setPage(int index) {
        setPage(index, false);
    }

    /**
     * Rebuilds all three slots for index without animation, offering each slot's old view back to
     * getView for the same slot. Passing true for preventRequestLayout skips requestLayout;
     * otherwise the following onMeasure scrolls to the new page.
     */
    public void setPage(int index, boolean preventRequestLayout) {
        // For example, with 5 pages, index 9 becomes 4 and -1 becomes 0.
        index = Math.max(0, Math.min(index, getPageCount() - 1));
        mCurrentPage = index;
        View convertView = null;
        // 优化：如果原来的View可用，就可以重用而不用重复的创建
        // 比如原来的上一个View可用，就可以重用来设置新的当前的View，依次类推
        if (mPreviousView != null) {
            convertView = mPreviousView;
            // The parent check lets a view that is already detached pass through without a second
            // detach.
            if (convertView.getParent() != null) {
                detachViewFromParent(convertView);
            }
        }
        if (index - 1 >= 0) {
            mPreviousView = getView(index - 1, convertView, this);
            if (mPreviousView != convertView) {
                addViewInLayout(mPreviousView, -1, getDefaultLayoutParams(), true);
            } else {
                attachViewToParent(mPreviousView, -1, getDefaultLayoutParams());
            }
        } else {
            mPreviousView = null;
        }

        // A current view is always produced, so after this call there is at least one attached
        // child.
        convertView = mCurrentView;
        if (convertView != null) {
            detachViewFromParent(convertView);
        }
        mCurrentView = getView(index, convertView, this);
        if (mCurrentView != convertView) {
            addViewInLayout(mCurrentView, -1, getDefaultLayoutParams(), true);
        } else {
            attachViewToParent(mCurrentView, -1, getDefaultLayoutParams());
        }

        convertView = mNextView;
        // On the last page there is no next view.
        if (convertView != null && convertView.getParent() != null) {
            detachViewFromParent(convertView);
        }
        if (index + 1 < getPageCount()) {
            mNextView = getView(index + 1, convertView, this);
            if (mNextView != convertView) {
                addViewInLayout(mNextView, -1, getDefaultLayoutParams(), true);
            } else {
                attachViewToParent(mNextView, -1, getDefaultLayoutParams());
            }
        } else {
            mNextView = null;
        }

        if (!preventRequestLayout) {
            requestLayout();
        }
    }

    /**
     * Copies the Scroller's position into the scroll offset each frame and requests another frame
     * until the animation ends.
     */
    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    /**
     * Always returns true, so this view keeps receiving the whole gesture once it has it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Stopping a running snap lets the finger catch the content where it is.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastMotionY = y;
                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                // Deltas are measured from the previous event, so a finger moving left or up gives
                // a positive delta and scrolls forward.
                int deltaX = (int) (mLastMotionX - x);
                mLastMotionX = x;
                int deltaY = (int) (mLastMotionY - y);
                mLastMotionY = y;

                if (mOrientation == ORIENTATION_VERTICAL) {
                    // A move scrolls only if the cross-axis change for this event is at most 50
                    // px, or the axis change is at least 200 px. For example, in horizontal mode
                    // deltaX 30 with deltaY 60 is ignored.
                    if (Math.abs(deltaY) >= 200 || Math.abs(deltaX) <= 50) {
                        scrollBy(0, deltaY);
                    }
                } else {
                    if (Math.abs(deltaX) >= 200 || Math.abs(deltaY) <= 50) {
                        scrollBy(deltaX, 0);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                final VelocityTracker velocityTracker = mVelocityTracker;
                velocityTracker.computeCurrentVelocity(1000);
                int velocityY = (int) velocityTracker.getYVelocity();
                int velocityX = (int) velocityTracker.getXVelocity();
                // Positive velocity means the finger moved right or down.
                int velocity = (mOrientation == ORIENTATION_HORIZONTAL) ? velocityX : velocityY;
                if (velocity > SNAP_VELOCITY) {
                    // user flinged to the right. Go to the previous screen.
                    if (getCurrentPage() > 0) {
                        snapToPage(getCurrentPage() - 1);
                    } else {
                        snapToDestination();
                    }
                } else if (velocity < -SNAP_VELOCITY) {
                    // user flinged to the left. Go to the next screen.
                    if (getCurrentPage() < getPageCount() - 1) {
                        snapToPage(getCurrentPage() + 1);
                    } else {
                        snapToDestination();
                    }
                } else {
                    // Check if we should go to the previous or next screen.
                    snapToDestination();
                }
                // The tracker is recycled at the end of each gesture; the next event obtains a new
                // one.
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                mTouchState = TOUCH_STATE_REST;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // An interrupted gesture settles on the nearest page instead of staying between
                // pages.
                mTouchState = TOUCH_STATE_REST;
                snapToDestination();
                break;
        }
        return true;
    }

    /**
     * Takes the gesture away from child views once movement along the paging axis passes the touch
     * slop and outweighs the cross-axis movement. A DOWN during a running snap is intercepted at
     * once. Because mLastMotionX and mLastMotionY are set on DOWN here and not updated on MOVE,
     * the first MOVE that onTouchEvent handles measures its delta from the down point.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        // Once scrolling has started, further moves are intercepted without re-checking the
        // distances.
        if ((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST)) {
            return true;
        }

        final float x = ev.getX();
        final float y = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // These differences are measured from the ACTION_DOWN point, because moves in this
                // method do not update the last positions.
                int xDiff = (int) Math.abs(mLastMotionX - x);
                int yDiff = (int) Math.abs(mLastMotionY - y);
                if (mOrientation == ORIENTATION_VERTICAL) {
                    if (yDiff > mTouchSlop && yDiff > xDiff) {
                        mTouchState = TOUCH_STATE_SCROLLING;
                    }
                } else {
                    if (xDiff > mTouchSlop && xDiff > yDiff) {
                        mTouchState = TOUCH_STATE_SCROLLING;
                    }
                }

                break;
            case MotionEvent.ACTION_DOWN:
                mLastMotionY = y;
                mLastMotionX = x;
                mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                mTouchState = TOUCH_STATE_REST;
                break;
        }

        return mTouchState != TOUCH_STATE_REST;
    }

    /**
     * Drops the references and removes the children; the next setPage creates new views.
     */
    public void reset() {
        // The layout request makes onMeasure scroll back to page 0.
        removeAllViewsInLayout();
        mCurrentPage = 0;
        mPreviousView = null;
        mCurrentView = null;
        mNextView = null;
        requestLayout();
    }

    /**
     * setPage and snapToPage clamp page indexes into [0, getPageCount() - 1].
     */
    protected abstract int getPageCount();

    /**
     * convertView is either null or a detached view from a slot. Returning it after rebinding
     * makes PageView reattach it; returning any other view makes it a new child.
     */
    protected abstract View getView(int position, View convertView, ViewGroup parent);
}
