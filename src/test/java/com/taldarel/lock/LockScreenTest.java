/*
 * Drives the lock screen against the stub server and checks what it shows and what it sends. Each
 * test reaches a loaded LockerActivity the same way: the settings activity is built, a screen-off
 * broadcast is sent, and the recorded intent is replayed. The tests then feed it synthetic touch
 * streams and broadcasts and wait on titles, report counts or request counts. Expected titles and
 * contents are read by position from stubs/news.json, wrapping past the end, so a test can name
 * the article it expects next. Counts taken before an action are compared with counts taken after
 * it.
 */
package com.taldarel.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nineoldandroids.animation.ValueAnimator;
import com.sun.net.httpserver.HttpServer;
import com.taldarel.lock.launcher.Launcher;
import com.taldarel.lock.receiver.ScreenBroadCastReciever;
import com.taldarel.lock.testing.StubServer;
import com.taldarel.lock.utils.NewsDetailCacheManager;
import com.taldarel.lock.view.NewsItemsLayout;
import com.taldarel.lock.view.pager.DetailPageView;
import com.taldarel.newslock.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    /**
     * Parsed once for the class. Each element is an article object whose title, id and content
     * fields are read as strings.
     */
    private static JsonArray news;
    /**
     * Set by lockScreen(), so a test can destroy the lock screen it built.
     */
    private ActivityController<LockerActivity> controller;

    @BeforeClass
    public static void startStub() throws Exception {
        StubServer.start();
        news = JsonParser.parseReader(new FileReader("stubs/news.json")).getAsJsonArray();
    }

    /** Per test a new application (the receiver must register again) and looper queue (no stale animation frames). */
    @Before
    public void resetStatics() throws Exception {
        // The animation list in the nineoldandroids ValueAnimator is static and would otherwise
        // keep running into the next test.
        ValueAnimator.clearAllAnimations();
        // The field is private and static, so reflection is needed to null it; otherwise it would
        // keep a receiver bound to the previous test's application.
        Field receiver = ScreenBroadCastReciever.class.getDeclaredField("sReceiver");
        receiver.setAccessible(true);
        receiver.set(null, null);
    }

    private LockerActivity lockScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Building the settings activity is what registers the screen receiver; without it the
        // screen-off broadcast below would start nothing.
        Robolectric.buildActivity(PreferencesActivity.class).setup();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        StubServer.waitFor("locker start", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        // The recorded intent must target LockerActivity before it is replayed into one.
        assertEquals(LockerActivity.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(LockerActivity.class, started).setup();
        return controller.get();
    }

    private LockerActivity loaded() {
        LockerActivity activity = lockScreen();
        String placeholder = activity.getString(R.string.hint_news_item_title);
        // Waits on the last item, so all three titles are expected to be loaded before the
        // activity is returned.
        StubServer.waitFor("titles", () -> !title(activity, 2).equals(placeholder));
        return activity;
    }

    private static String title(LockerActivity activity, int item) {
        NewsItemsLayout list = activity.findViewById(R.id.news_items);
        return ((TextView) list.getChildAt(item * 2).findViewById(R.id.news_item_title)).getText().toString();
    }

    private static String at(int index, String key) {
        // The index wraps modulo the array length. With 5 articles, index 6 reads article 1, so
        // at(i + 1) after the last article names the first.
        return news.get(index % news.size()).getAsJsonObject().get(key).getAsString();
    }

    private static int index(String title) {
        int i = 0;
        // The search runs from 0 and stops at the first match, so duplicate titles resolve to the
        // earliest article.
        while (!at(i, "title").equals(title)) {
            i++;
        }
        return i;
    }

    private static int id(String title) {
        // getAsString also accepts a JSON number, so the id may be stored either way before
        // parseInt reads it.
        return Integer.parseInt(at(index(title), "id"));
    }

    /**
     * Counts events in the stub's stored reports. Only reports whose act is 10302 are scanned.
     * Each entry of data.list counts once when its type equals type and its news_id is one of ids.
     * If article 7 is dropped once, reported(20, 7) rises from n to n + 1.
     */
    private static int reported(int type, Integer... ids) {
        int count = 0;
        // The stored reports are fetched on every call, so a count used inside waitFor is polled
        // again each time.
        for (JsonElement report : JsonParser.parseString(StubServer.get("/stored")).getAsJsonArray()) {
            if (report.getAsJsonObject().get("act").getAsInt() == 10302) {
                for (JsonElement e : report.getAsJsonObject().getAsJsonObject("data").getAsJsonArray("list")) {
                    JsonObject event = e.getAsJsonObject();
                    // The ids are boxed Integers, so contains compares by equals against the boxed
                    // news_id.
                    count += event.get("type").getAsInt() == type && Arrays.asList(ids).contains(event.get("news_id").getAsInt()) ? 1 : 0;
                }
            }
        }
        return count;
    }

    /**
     * Counts logged requests whose act is 10201. With withoutIdOnly set, a request is skipped when
     * its serialised data contains "id": followed by a digit. Data of {"id":12} counts only when
     * withoutIdOnly is false.
     */
    private static int detailRequests(boolean withoutIdOnly) {
        int count = 0;
        for (JsonElement e : JsonParser.parseString(StubServer.get("/requests")).getAsJsonArray()) {
            JsonObject request = e.getAsJsonObject();
            // The regex needs .* at both ends because String.matches must match the whole text.
            boolean withId = request.get("data").toString().matches(".*\"id\":\\d.*");
            count += request.get("act").getAsInt() == 10201 && !(withoutIdOnly && withId) ? 1 : 0;
        }
        return count;
    }

    private static void drag(Predicate<MotionEvent> target, float x0, float y0, float x1, float y1) {
        // Every event shares the same down time t; event times advance 10 ms per move.
        long t = SystemClock.uptimeMillis();
        // A Predicate lets callers pass either onTouchEvent or dispatchTouchEvent; the returned
        // boolean is ignored.
        target.test(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Five moves split the path evenly. Going from x 100 to 200 gives moves at 120, 140, 160,
        // 180 and 200. The up event repeats the end point at t + 60, 10 ms after the last move.
        for (int i = 1; i <= 5; i++) {
            target.test(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        target.test(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Swipes an item sideways by a share of the width, from its centre in the parent's coordinates. */
    private static void swipeItem(LockerActivity activity, int item, float share) {
        NewsItemsLayout list = activity.findViewById(R.id.news_items);
        View view = list.getChildAt(item * 2);
        // The drag starts at the list's horizontal centre, whatever the item's own position.
        float x = list.getWidth() / 2f;
        float y = list.getY() + view.getY() + view.getHeight() / 2f;
        // A negative share drags left. With share -0.7 and a width of 1000, the drag ends 700 px
        // left of the start.
        drag(list::onTouchEvent, x, y, x + share * list.getWidth(), y);
    }

    private static void flingPage(DetailPageView detail, int direction) {
        float w = detail.getWidth();
        // Direction 1 drags right to left from 90% to 10% of the width (900 to 100 at width 1000),
        // which the tests use to reach the next page; -1 drags the other way. The y of 100 is
        // fixed.
        drag(detail::onTouchEvent, w / 2 + direction * w * 0.4f, 100, w / 2 - direction * w * 0.4f, 100);
    }

    private static String pageHtml(DetailPageView detail, int page) {
        for (int i = 0; i < detail.getChildCount(); i++) {
            View child = detail.getChildAt(i);
            // A page is found by its left edge, which lies at the page number times the pager
            // width; page 3 at width 1000 has left 3000. The method returns null when no child
            // sits there or nothing has been loaded into it.
            if (child.getLeft() == page * detail.getWidth()) {
                WebView web = child.findViewById(R.id.news_detail_content);
                // ShadowWebView records only the most recent loadDataWithBaseURL call, so this is
                // the content now shown.
                ShadowWebView.LoadDataWithBaseURL load = shadowOf(web).getLastLoadDataWithBaseURL();
                return load == null ? null : load.data;
            }
        }
        return null;
    }

    @Test
    public void screenOffShowsLockScreenWithThreeTitles() {
        LockerActivity activity = lockScreen();
        // isShowing is static and is read without the activity instance.
        assertTrue(LockerActivity.isShowing());
        String placeholder = activity.getString(R.string.hint_news_item_title);
        StubServer.waitFor("titles", () -> !title(activity, 2).equals(placeholder));
        // The first two titles must be different articles, not the same one repeated.
        assertNotEquals(title(activity, 0), title(activity, 1));
        System.out.println(title(activity, 0) + " | " + title(activity, 1) + " | " + title(activity, 2));
    }

    /** A left swipe drops one item, which gets the stub's next title, and reports a drop event. */
    @Test
    public void leftSwipeReplacesOneItem() {
        LockerActivity activity = loaded();
        String first = title(activity, 0);
        // The id and the expected successor are captured before the swipe, because the titles
        // change afterwards.
        int dropped = id(title(activity, 1));
        // The replacement is expected to be the article after the current third one in file order.
        // If item 2 shows article 4, item 1 should become article 5.
        String next = at(index(title(activity, 2)) + 1, "title");
        // This baseline lets the wait look for exactly one new drop report, whatever earlier tests
        // stored.
        int drops = reported(20, dropped);
        swipeItem(activity, 1, -0.7f);
        StubServer.waitFor("next title", () -> title(activity, 1).equals(next) && reported(20, dropped) == drops + 1);
        // A swipe on item 1 must leave item 0 as it was.
        assertEquals(first, title(activity, 0));
    }

    /** An upward swipe of the list reloads all three titles and reports their drops; a reload of fewer keeps the rest. */
    @Test
    public void upwardSwipeReloadsAllItems() throws Exception {
        LockerActivity activity = loaded();
        Integer[] ids = {id(title(activity, 0)), id(title(activity, 1)), id(title(activity, 2))};
        // The three titles after the reload are expected to be the articles following the current
        // third one, at next, next + 1 and next + 2.
        int next = index(title(activity, 2)) + 1;
        int drops = reported(20, ids);
        NewsItemsLayout list = activity.findViewById(R.id.news_items);
        float x = list.getWidth() / 2f;
        float y = list.getHeight() / 2f;
        // Drags straight up from the list's centre by 60% of its height.
        drag(list::onTouchEvent, x, y, x, y - list.getHeight() * 0.6f);
        // Item 0 must show article next and item 2 article next + 2. Each of the three old ids
        // must gain exactly one drop report, three in all.
        StubServer.waitFor("reload", () -> title(activity, 0).equals(at(next, "title"))
                && title(activity, 2).equals(at(next + 2, "title")) && reported(20, ids) == drops + 3);

        String third = title(activity, 2);
        // The stub is stopped so its port is free for a plain HttpServer, which the app still
        // reaches at the same URL.
        StubServer.stop();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(StubServer.url("/")).getPort()), 0);
        server.createContext("/", exchange -> {
            // The body's data field is a string holding a one-element JSON array, so the reload
            // returns a single title, "one".
            byte[] answer = "{\"code\":0,\"data\":\"[{\\\"id\\\":1,\\\"title\\\":\\\"one\\\"}]\"}".getBytes("UTF-8");
            // The length passed must equal the body's byte count, or the response would be cut
            // short or left open.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            drag(list::onTouchEvent, x, y, x, y - list.getHeight() * 0.6f);
            // With only one article returned, item 0 takes it while item 2 keeps the title it had
            // before.
            StubServer.waitFor("short reload", () -> title(activity, 0).equals("one") && title(activity, 2).equals(third));
            swipeItem(activity, 2, -0.7f);
            // The single article in the answer also refills item 2 once that item is swiped away.
            StubServer.waitFor("third item replaced", () -> title(activity, 2).equals("one"));
        } finally {
            // The finally block frees the port and brings the stub back, so later tests have it
            // even if a wait failed.
            server.stop(0);
            StubServer.restart();
        }
    }

    /** A right swipe opens the article in the detail page, reports a select event and caches the detail. */
    @Test
    public void rightSwipeOpensCachedDetail() {
        LockerActivity activity = loaded();
        String chosen = title(activity, 0);
        // The expected detail HTML is the chosen article's content field from the file.
        String html = at(index(chosen), "content");
        // Baseline count of select reports for the chosen id.
        int selects = reported(10, id(chosen));
        swipeItem(activity, 0, 0.7f);
        DetailPageView detail = activity.findViewById(R.id.news_detail_pages);
        // Page 0 of the detail pager must carry the chosen article's content as its loaded data.
        StubServer.waitFor("detail", () -> detail.getVisibility() == View.VISIBLE && html.equals(pageHtml(detail, 0)));
        // The chosen item also leaves the list, so title 0 changes once the select report is
        // stored.
        StubServer.waitFor("select event, new title", () -> reported(10, id(chosen)) == selects + 1 && !title(activity, 0).equals(chosen));
        // A new NewsDetailCacheManager reads the stored detail back, with no need for the
        // activity's own instance.
        assertEquals(html, new NewsDetailCacheManager().get(activity, id(chosen)).content);
    }

    /** The next page loads the next article, a page bound again comes from the cache, a reset pager holds only its new pages, back returns to the list. */
    @Test
    public void detailPagesAndBack() {
        LockerActivity activity = loaded();
        // The article's file index is kept, not its id, so at(chosen + n) names the article
        // expected on page n.
        int chosen = index(title(activity, 0));
        swipeItem(activity, 0, 0.7f);
        DetailPageView detail = activity.findViewById(R.id.news_detail_pages);
        StubServer.waitFor("detail", () -> detail.getVisibility() == View.VISIBLE && at(chosen, "content").equals(pageHtml(detail, 0)));
        // Baseline of detail requests whose data carries no numeric id.
        int withoutId = detailRequests(true);
        flingPage(detail, 1);
        // Page 1 must show the next article in file order and add exactly one detail request
        // without an id.
        StubServer.waitFor("next page", () -> detail.getCurrentPage() == 1
                && at(chosen + 1, "content").equals(pageHtml(detail, 1)) && detailRequests(true) == withoutId + 1);
        flingPage(detail, 1);
        // After the second fling, the test waits for page 3, one beyond page 2, to hold article
        // chosen + 3.
        StubServer.waitFor("page 3 loaded", () -> at(chosen + 3, "content").equals(pageHtml(detail, 3)));
        // Total detail requests are counted here so the return to the first page can be shown to
        // cost none.
        int requests = detailRequests(false);
        flingPage(detail, -1);
        StubServer.waitFor("first page again", () -> at(chosen, "content").equals(pageHtml(detail, 0)));
        // An unchanged count means page 0's content was bound again without a new detail request.
        assertEquals(requests, detailRequests(false));

        detail.reset();
        detail.setPage(0);
        // After reset and setPage(0), the pager must hold exactly two child pages.
        assertEquals(2, detail.getChildCount());

        activity.onBackPressed();
        NewsItemsLayout list = activity.findViewById(R.id.news_items);
        // Back is complete only when the list is visible with no horizontal offset and the detail
        // pager is hidden.
        StubServer.waitFor("list", () -> list.getVisibility() == View.VISIBLE && list.getTranslationX() == 0
                && detail.getVisibility() != View.VISIBLE);
    }

    /** Without the server the error toast and hint titles show; the connection coming back loads the titles. */
    @Test
    public void noNetworkShowsErrorsUntilConnectionBack() {
        // The stub is stopped before the lock screen exists, so its first load fails.
        StubServer.stop();
        try {
            LockerActivity activity = lockScreen();
            String hint = activity.getString(R.string.error_hint_news_item_title);
            // Both the first and last items must show the error hint.
            StubServer.waitFor("error hints", () -> title(activity, 0).equals(hint) && title(activity, 2).equals(hint));
            assertEquals(activity.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
            StubServer.restart();
            // The connectivity broadcast is what prompts the lock screen to try again once the
            // stub is back.
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            StubServer.waitFor("titles", () -> !title(activity, 0).equals(hint) && !title(activity, 2).equals(hint));
        } finally {
            // The finally block restarts the stub so later tests have it, whatever failed above.
            StubServer.restart();
        }
    }

    /** Screen on reloads the titles once on a new day after 4 o'clock, and not for a destroyed lock screen; Calendar reads the default zone. */
    @Test
    public void screenOnNewDayReloadsOnce() {
        TimeZone zone = TimeZone.getDefault();
        int hour = 3600000;
        // This zone offset makes local time read noon now. It uses the current UTC hour h: noon =
        // (12 - h) hours in ms. At 09:xx UTC the offset is +3 h, and local time reads 12:xx.
        int noon = (12 - (int) (System.currentTimeMillis() / hour % 24)) * hour;
        try {
            // Shifting by a further -24 h puts the clock at noon yesterday while the titles first
            // load.
            TimeZone.setDefault(new SimpleTimeZone(noon - 24 * hour, "yesterday noon"));
            LockerActivity activity = loaded();
            NewsItemsLayout list = activity.findViewById(R.id.news_items);
            View spinner = list.getChildAt(0).findViewById(R.id.progress_bar_newstitle);
            // An offset of noon - 10 h gives 02:xx today. That is a new day but before 4, so
            // screen on must not reload.
            TimeZone.setDefault(new SimpleTimeZone(noon - 10 * hour, "today 2 o'clock"));
            screenOn(activity);
            // The spinner on item 0 is what the test watches as the sign of a reload.
            assertEquals(View.INVISIBLE, spinner.getVisibility());

            TimeZone.setDefault(new SimpleTimeZone(noon, "today noon"));
            // The titles are blanked first, so the wait below passes only once a reload fills them
            // again.
            for (int i = 0; i < 3; i++) {
                ((TextView) list.getChildAt(i * 2).findViewById(R.id.news_item_title)).setText("");
            }
            screenOn(activity);
            StubServer.waitFor("reload", () -> !title(activity, 0).isEmpty() && !title(activity, 2).isEmpty()
                    && spinner.getVisibility() == View.INVISIBLE);
            // A second screen on during the same day must not reload.
            screenOn(activity);
            assertEquals(View.INVISIBLE, spinner.getVisibility());

            // After destroy, the clock moves to noon tomorrow, which would otherwise call for a
            // reload.
            controller.destroy();
            TimeZone.setDefault(new SimpleTimeZone(noon + 24 * hour, "tomorrow noon"));
            screenOn(activity);
            assertEquals(View.INVISIBLE, spinner.getVisibility());
        } finally {
            // The default zone is process-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    private static void screenOn(LockerActivity activity) {
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Idling the main looper runs the receiver's queued work, so its effects can be checked
        // right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Dragging the block right past its end unlocks and hands on to the launcher. */
    @Test
    public void slideRightUnlocks() {
        // getNextStartedActivity returns the most recent intent. Once dragBlock has taken the
        // launcher intent, a right slide leaves nothing else queued.
        assertNull(shadowOf(dragBlock(1)).getNextStartedActivity());
    }

    /** Dragging the block left past its end opens the camera and unlocks. */
    @Test
    public void slideLeftOpensCamera() {
        // A left slide leaves the camera intent as the next most recent, under the launcher one.
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(dragBlock(-1)).getNextStartedActivity().getAction());
    }

    /** Drags the block; the lock screen must unlock, the launcher being the last activity started. */
    private LockerActivity dragBlock(int direction) {
        LockerActivity activity = loaded();
        View slide = activity.findViewById(R.id.slide_layout);
        View block = activity.findViewById(R.id.drag_block);
        // The block's centre comes from its left and top, which are relative to its parent.
        float x = block.getLeft() + block.getWidth() / 2f;
        float y = block.getTop() + block.getHeight() / 2f;
        // Dragging by the whole slide width carries the block past its end in either direction.
        drag(slide::dispatchTouchEvent, x, y, x + direction * slide.getWidth(), y);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing() && !LockerActivity.isShowing());
        assertEquals(Launcher.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        return activity;
    }
}
