/*
 * Everything here runs in one test method, so the order is fixed. The stub server comes up first.
 * The settings activity is built and its top-level preference titles are printed. A screen-off
 * broadcast then makes the app record a started lock screen intent, and that intent is replayed
 * into a real LockerActivity. Once the third title has left its placeholder, three titles are
 * printed. Each screen's decor view is rendered into a PNG.
 */
package com.taldarel.lock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.TextView;

import com.taldarel.lock.testing.StubServer;
import com.taldarel.lock.view.NewsItemsLayout;
import com.taldarel.newslock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, against the stub server: the settings, then the lock
 * screen after the screen turns off. Prints what each screen shows and draws it to target/.
 * Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        // The lock screen's titles come from this server, so it must be listening before any
        // activity is built.
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start, resume and visible, so the preference
        // screen exists before it is read.
        PreferenceActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        System.out.println("== " + settings.getTitle());
        // Only the top level of the preference screen is walked; nested groups print as a single
        // title.
        for (int i = 0; i < settings.getPreferenceScreen().getPreferenceCount(); i++) {
            Preference preference = settings.getPreferenceScreen().getPreference(i);
            System.out.println("  " + preference.getTitle());
        }
        draw(settings, "target/settings.png");

        // Robolectric only records the startActivity that follows, so the intent is polled for and
        // then built by hand.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // peekNextStartedActivity leaves the intent queued, so the next line can still consume it
        // with getNextStartedActivity.
        StubServer.waitFor("the lock screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        // Building from the recorded intent hands LockerActivity the same intent the app started
        // it with.
        Activity locker = Robolectric.buildActivity(LockerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        NewsItemsLayout list = locker.findViewById(R.id.news_items);
        String placeholder = locker.getString(R.string.hint_news_item_title);
        // Titles show the placeholder string until loaded, so the wait treats item 2 changing as
        // the sign that the list is filled.
        StubServer.waitFor("three titles", () -> !title(list, 2).equals(placeholder));
        System.out.println("== " + locker.getClass().getSimpleName());
        for (int i = 0; i < 3; i++) {
            System.out.println("  " + title(list, i));
        }
        draw(locker, "target/lockscreen.png");
    }

    private static String title(NewsItemsLayout list, int item) {
        // Items sit at even child positions, so item n is child 2n; item 2 is child 4. The odd
        // children between them are not read.
        return ((TextView) list.getChildAt(item * 2).findViewById(R.id.news_item_title)).getText().toString();
    }

    private static void draw(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size; createBitmap throws on a zero width or
        // height, so the view must already have a size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (drawn to " + path + ")");
    }
}
