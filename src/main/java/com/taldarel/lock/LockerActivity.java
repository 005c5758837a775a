/*
 * Inflates the lock layout, registers itself with the news list and the slider, and shows its
 * window over the keyguard through FLAG_SHOW_WHEN_LOCKED. Choosing an item fills the detail pages
 * and animates them in; back animates them out and shows the list again. Both slide directions end
 * in unlock, which clears the static flag, finishes and calls Launcher.tryJump.
 */
package com.taldarel.lock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import com.taldarel.lock.animation.AnimationFactory;
import com.taldarel.lock.entity.News;
import com.taldarel.lock.launcher.Launcher;
import com.taldarel.lock.view.NewsItemsLayout;
import com.taldarel.lock.view.pager.DetailPageView;
import com.taldarel.lock.view.unlockview.SlideLayout;
import com.taldarel.newslock.R;

/**
 * The lock screen: the news list, the detail pages of a chosen news item and the unlock slider.
 */
public class LockerActivity extends Activity implements NewsItemsLayout.OnItemListener, SlideLayout.DragListener {

    /**
     * Shared by all instances: any instance's onCreate sets it, and any unlock or onDestroy clears
     * it.
     */
    private static boolean sShowing;
    private NewsItemsLayout mNewsItemsLayout;
    private DetailPageView mDetailPageView;

    /**
     * True from the lock screen's creation until it unlocks or is destroyed.
     */
    public static boolean isShowing() {
        return sShowing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sShowing = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.locker_activity);
        mNewsItemsLayout = (NewsItemsLayout) findViewById(R.id.news_items);
        mDetailPageView = (DetailPageView) findViewById(R.id.news_detail_pages);
        mNewsItemsLayout.setOnItemListener(this);
        ((SlideLayout) findViewById(R.id.slide_layout)).setDragListener(this);
    }

    @Override
    public void onItemSelected(News news) {
        mDetailPageView.show(news);
        AnimationFactory.getNewsDetailIn(mDetailPageView).start();
    }

    @Override
    public void onItemDroped() {
    }

    /**
     * Back leaves the detail pages for the list; the lock screen itself stays.
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back does nothing while the list is showing.
        if (mDetailPageView.getVisibility() == View.VISIBLE) {
            AnimationFactory.getNewsDetailOut(mDetailPageView).start();
            mNewsItemsLayout.show();
        }
    }

    @Override
    public void onRightDraged() {
        unlock();
    }

    @Override
    public void onLeftDraged() {
        // The camera starts in its own task, before unlock finishes this activity.
        startActivity(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        unlock();
    }

    private void unlock() {
        // finish makes isFinishing true, so a second drag that arrives during finishing does
        // nothing and Launcher.tryJump runs at most once per instance.
        if (!isFinishing()) {
            sShowing = false;
            finish();
            Launcher.tryJump(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sShowing = false;
    }
}
