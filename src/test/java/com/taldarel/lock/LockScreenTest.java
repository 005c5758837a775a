package com.taldarel.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.taldarel.lock.testing.StubServer;
import com.taldarel.lock.view.NewsItemsLayout;
import com.taldarel.newslock.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    @BeforeClass
    public static void startStub() {
        StubServer.start();
    }

    private LockerActivity lockScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(PreferencesActivity.class).setup();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        StubServer.waitFor("locker start", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockerActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<LockerActivity> controller = Robolectric.buildActivity(LockerActivity.class, started).setup();
        return controller.get();
    }

    private static String title(LockerActivity activity, int item) {
        NewsItemsLayout list = activity.findViewById(R.id.news_items);
        return ((TextView) list.getChildAt(item * 2).findViewById(R.id.news_item_title)).getText().toString();
    }

    @Test
    public void screenOffShowsLockScreenWithThreeTitles() {
        LockerActivity activity = lockScreen();
        assertTrue(LockerActivity.isShowing());
        String placeholder = activity.getString(R.string.hint_news_item_title);
        StubServer.waitFor("titles", () -> !title(activity, 2).equals(placeholder));
        assertNotEquals(title(activity, 0), title(activity, 1));
        System.out.println(title(activity, 0) + " | " + title(activity, 1) + " | " + title(activity, 2));
    }
}
