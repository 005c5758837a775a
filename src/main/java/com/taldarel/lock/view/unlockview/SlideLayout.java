/*
 * Implements a lock-screen slider whose second child can be dragged only horizontally, between a
 * left stop at the hint width and a right stop at the screen width minus the hint width minus the
 * block width. ViewDragHelper receives the touch stream through the intercept and touch methods
 * and reports every move to DragHelperCallback. The callback slides one of two hint images in step
 * with the drag and tells DragListener when a hint has fully arrived. On release, the block
 * settles back to its laid-out position through smoothSlideTo and computeScroll, and the active
 * hint slides away.
 */
package com.taldarel.lock.view.unlockview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.taldarel.lock.animation.AnimationFactory;
import com.taldarel.lock.utils.DeviceUtil;
import com.taldarel.newslock.R;
import com.nineoldandroids.view.animation.AnimatorProxy;

public class SlideLayout extends RelativeLayout {

	/**
	 * Set in onFinishInflate to child index 1, so the layout XML must put the draggable block
	 * second.
	 */
	private View mDragView;
	private int mInitLeft;
	private int mInitTop;
	private int mLastX;
	/**
	 * Hint pixels moved per pixel of block travel. With hint width 100 and initial left 300, this
	 * is 100 / 200 = 0.5.
	 */
	private float mOffsetPerPx;
	private int mPicPosition;
	private int mUnlockPosition;
	private ViewDragHelper mDragHelper;
	private ImageView mPicImageView;
	private ImageView mUnlockImageView;
	/**
	 * These flags make the opposite hint get hidden once per change of drag direction, not on
	 * every move. mIsChangePic records whether the left hint was the last one moved.
	 */
	private boolean mIsInvisiblePic, mIsInvisibleUnlock, mIsChangePic;
	/**
	 * Cleared on release so that the settle motion back home neither moves hints nor calls the
	 * listener.
	 */
	private boolean mIsPositionChangedEffective;
	private DragListener mDragListener;

	public SlideLayout(Context context) {
		super(context);
		init();
	}

	public SlideLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public SlideLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mDragHelper = ViewDragHelper.create(this, 1f, new DragHelperCallback());
	}

	public void setDragListener(DragListener dragListener) {
		mDragListener = dragListener;
	}

	public interface DragListener {

		void onLeftDraged();

		void onRightDraged();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mDragView = getChildAt(1);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Runs on every layout pass, so the stops, the ratio and mLastX are rebuilt from the
		// block's current laid-out position.
		super.onLayout(changed, l, t, r, b);
		if (mDragView != null) {
			mInitLeft = mDragView.getLeft();
			mInitTop = mDragView.getTop();
			mLastX = mInitLeft;
			mPicPosition = (int) getResources().getDimension(
					R.dimen.hint_width);
			int screenWidth = DeviceUtil.getScreenWidth(getContext());
			int blockWidth = mDragView.getWidth();
			mUnlockPosition = screenWidth - mPicPosition - blockWidth;
			int spareWidth = mInitLeft - mPicPosition;
			mOffsetPerPx = mPicPosition * 1.0f / spareWidth;
			/** 初始化两个拖动图片 */
			mPicImageView = (ImageView) findViewById(R.id.pic_hint);
			mUnlockImageView = (ImageView) findViewById(R.id.unlock_hint);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = MotionEventCompat.getActionMasked(ev);
		boolean shouldInterceptTouchEvent = true;
		// On up or cancel the helper is reset and the gesture is left to the children; any other
		// action lets the helper decide whether a drag has begun.
		if (action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_UP) {
			mDragHelper.cancel();
			shouldInterceptTouchEvent = false;
		} else {
			shouldInterceptTouchEvent = mDragHelper
					.shouldInterceptTouchEvent(ev);
		}
		return shouldInterceptTouchEvent;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mDragHelper.processTouchEvent(event);
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	private void smoothSlideTo(int x, int y) {
		if (mDragHelper.smoothSlideViewTo(mDragView, x, y)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// Each frame advances the settle started by smoothSlideTo and schedules another frame
		// until the block is home.
		if (mDragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	private class DragHelperCallback extends ViewDragHelper.Callback {

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			return child == mDragView;
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			if (left <= mPicPosition) {
				return mPicPosition;
			} else if (left >= mUnlockPosition) {
				return mUnlockPosition;
			} else {
				return left;
			}
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			// 垂直方向不动
			return mInitTop;
		}

		@Override
		public void onViewCaptured(View capturedChild, int activePointerId) {
			// 开始追踪后就将判断状态置为true;
			mIsPositionChangedEffective = true;
			super.onViewCaptured(capturedChild, activePointerId);
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top,
				int dx, int dy) {
			if (mIsPositionChangedEffective && mDragListener != null) {
				if (mPicImageView != null && mUnlockImageView != null) {
					// Is -1 when moving right, otherwise 1. The start offset is then taken one
					// pixel back along the motion, so each animation starts beside the previous
					// hint position.
					int speed = left > mLastX ? -1 : 1; // 拖放的手势，>表示划到原来位置及其右边 <表示拖放到左边
					// Left moves are ignored while the previous position was the left stop.
					boolean isMoveLeft = left < mInitLeft && mLastX != mPicPosition;
					boolean isMoveRight = left > mInitLeft;
					// 往左边移动
					if (isMoveLeft) {
						mIsInvisiblePic = false;
						if (!mIsInvisibleUnlock) {
							mIsInvisibleUnlock = true;
							invisibleView(mUnlockImageView, left);
						}
						if (mPicImageView.getVisibility() != View.VISIBLE) {
							mPicImageView.setVisibility(View.VISIBLE);
						}
						mIsChangePic = true;

						// Goes from -100 at home (left 300) to 0 at the left stop (left 100),
						// using the example values.
						float newOffsetX = (mInitLeft - left) * mOffsetPerPx
								- mPicPosition;
						float preOffsetX = (mInitLeft - left - speed)
								* mOffsetPerPx - mPicPosition;

						// At the left stop the offset reaches exactly 0, so the listener fires
						// there.
						if (newOffsetX >= 0) {
							mDragListener.onLeftDraged();
						}
						startHintAnimator(mPicImageView, preOffsetX, newOffsetX);
						// 往右边移动
					} else if (isMoveRight) {
						mIsInvisibleUnlock = false;
						if (!mIsInvisiblePic) {
							mIsInvisiblePic = true;
							invisibleView(mPicImageView, left);
						}
						if (mUnlockImageView.getVisibility() != View.VISIBLE) {
							mUnlockImageView.setVisibility(View.VISIBLE);
						}
						mIsChangePic = false;
						// Falls from the hint width toward 0 as the block moves right. With the
						// example values it reaches 0 after 200 pixels of travel.
						float newOffsetX = mPicPosition - (left - mInitLeft)
								* mOffsetPerPx;
						float preOffsetX = mPicPosition
								- (left - mInitLeft + speed) * mOffsetPerPx;
						startHintAnimator(mUnlockImageView, preOffsetX,
								newOffsetX);

						if (newOffsetX <= 0) {
							mDragListener.onRightDraged();
						}
					}
					//更新对上次的视图的拖动位置
					mLastX = left;
				}
			}
			invalidate();
		}

		@Override
		public void onViewDragStateChanged(int state) {
			switch (state) {
			case ViewDragHelper.STATE_DRAGGING:
				// The block only shows its background while a finger is dragging it.
				findViewById(R.id.drag_block).setBackgroundResource(R.drawable.block_bg);
				break;
			default:
				findViewById(R.id.drag_block).setBackgroundDrawable(null);
				break;
			}
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			if (releasedChild == mDragView) {
				smoothSlideTo(mInitLeft, mInitTop);
				mIsPositionChangedEffective = false;//置此状态为false，表示无需因为拖动进行界面更新
				// The hint's hidden offset: -width for the left hint and +width for the unlock
				// hint. Its start is the hint's current drag-derived offset.
				float finalOffset = mIsChangePic ? -mPicPosition
						: mPicPosition;
				float preOffset = mIsChangePic ? (mInitLeft - releasedChild
						.getLeft()) * mOffsetPerPx - mPicPosition : mPicPosition
						- (releasedChild.getLeft() - mInitLeft) * mOffsetPerPx;
				startHintAnimator(mIsChangePic ? mPicImageView
						: mUnlockImageView, preOffset, finalOffset);
			}
		}

		private void invisibleView(View v, float left) {
			// When NineOldAndroids has to proxy animations, the hint is slid back to its hidden
			// offset instead of being made invisible.
			if (AnimatorProxy.NEEDS_PROXY) {
				float preOffset = v == mPicImageView ? (mInitLeft - left)
						* mOffsetPerPx - mPicPosition : mPicPosition
						- (left - mInitLeft) * mOffsetPerPx;
				float finalOffset = v == mPicImageView ? -mPicPosition
						: mPicPosition;
				AnimationFactory.getHintBackAnimator(v,
						preOffset, finalOffset).start();
			} else {
				v.clearAnimation();
				v.setVisibility(View.INVISIBLE);
			}
		}

		private void startHintAnimator(View target, float start, float end) {
			AnimationFactory.getHintTranslateAnimator(target,
					start, end).start();
		}
	}
}
