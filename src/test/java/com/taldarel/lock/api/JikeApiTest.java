/*
 * Checks each JikeApi request and report against the stub server, both through the callbacks an
 * ObtainListener receives and through what the stub recorded. Calls logs every callback with its
 * result code in arrival order, and tags the background callback with the thread it ran on. await
 * polls until the log holds as many entries as expected, then compares the whole sequence. Report
 * tests note the size of the stub's /stored list first and search only the entries added after
 * that point for the expected act, so records from earlier tests cannot match. One test stops the
 * stub and serves hand-written replies on its port to reach network and decoding faults, then
 * restarts it.
 */
package com.taldarel.lock.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldarel.lock.entity.BaseEntityList;
import com.taldarel.lock.entity.Event;
import com.taldarel.lock.entity.News;
import com.taldarel.lock.entity.NewsCategory;
import com.taldarel.lock.provider.ProviderFatory;
import com.sun.net.httpserver.HttpServer;
import com.taldarel.lock.testing.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class JikeApiTest {

    /**
     * Parsed once from stubs/news.json, the data the stub serves; news ids index it starting from
     * 1.
     */
    private static JsonArray news;

    @BeforeClass
    public static void startStub() throws Exception {
        StubServer.start();
        news = JsonParser.parseReader(new FileReader("stubs/news.json")).getAsJsonArray();
    }

    /**
     * seen is a CopyOnWriteArrayList because the background callback appends from a worker thread
     * while the test thread reads the list.
     */
    private abstract static class Calls<T> extends ObtainListener<T> {
        final List<Object> seen = new CopyOnWriteArrayList<>();
        T result;

        @Override
        public void onFinishInBackgroud(Context context, ResultCode code, T result) {
            // Recording the thread lets the expected lists also assert that this callback does not
            // run on the main looper.
            seen.add((Looper.getMainLooper().isCurrentThread() ? "main " : "worker ") + code);
        }

        @Override
        public void onSucceed(Context context, T value) {
            // Keeps the decoded value for the test; it stays null when only error callbacks
            // arrive.
            result = value;
            seen.add("succeed");
        }

        @Override
        public void onError(Context context, ResultCode code) {
            seen.add("error " + code);
        }

        @Override
        public void onFinished(Context context, ResultCode code) {
            seen.add("finished " + code);
        }

        Calls<T> await(Object... expected) {
            // Waits only for the count and then compares the full list, so an extra or reordered
            // callback fails the equality; callbacks arriving after the count is reached are not
            // seen.
            StubServer.waitFor("callbacks", () -> seen.size() >= expected.length);
            assertEquals(Arrays.asList(expected), seen);
            return this;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Expected sequence for a successful call: the background callback on a worker thread, then
     * onSucceed, then onFinished, all with SUCCESS.
     */
    private static final Object[] OK = {"worker SUCCESS", "succeed", "finished SUCCESS"};

    private static JsonArray parse(String path) {
        return JsonParser.parseString(StubServer.get(path)).getAsJsonArray();
    }

    private static JsonObject find(String path, int before, int act) {
        JsonArray list = parse(path);
        // Walks from the newest entry down to index before, so the latest matching record added
        // during the test wins; with before 5 and eight entries, indexes 7, 6 and 5 are checked.
        for (int i = list.size() - 1; i >= before; i--) {
            if (list.get(i).getAsJsonObject().get("act").getAsInt() == act) {
                return list.get(i).getAsJsonObject();
            }
        }
        throw new AssertionError("no act " + act + " at " + path);
    }

    private static JsonObject newsItem(int id) {
        // Ids start at 1, so id 3 reads array index 2.
        return news.get(id - 1).getAsJsonObject();
    }

    private JsonObject report(int act, Consumer<ObtainListener<Void>> call) {
        // The size taken before the call marks where this test's records begin in /stored.
        int before = parse("/stored").size();
        Calls<Void> calls = new Calls<Void>() { };
        call.accept(calls);
        // A report carries no payload, so success must deliver a null result.
        assertNull(calls.await(OK).result);
        return find("/stored", before, act);
    }

    private static JsonArray list(JsonObject report) {
        return report.getAsJsonObject("data").getAsJsonArray("list");
    }

    private static Event event(int type, Integer newsId) {
        Event event = new Event();
        event.type = type;
        event.message = "m" + type;
        event.newsId = newsId;
        return event;
    }

    /** requestNews gives the stub's window (act 10101). */
    @Test
    public void requestNewsGivesTheWindow() {
        int before = parse("/requests").size();
        Calls<List<News>> calls = new Calls<List<News>>() { };
        JikeApi.requestNews(app, 1, 2, calls);
        List<News> list = calls.await(OK).result;
        // The stub logs each request; the logged data carries the offset sent as the second
        // argument, here 1.
        assertEquals(1, find("/requests", before, 10101).getAsJsonObject("data").get("offset").getAsInt());
        assertEquals(2, list.size());
        // The window holds consecutive ids that wrap to 1 past the last item; with ten items, id
        // 10 is followed by 10 % 10 + 1 = 1.
        assertEquals(list.get(0).id % news.size() + 1, (int) list.get(1).id);
        for (News item : list) {
            assertEquals(newsItem(item.id).get("title").getAsString(), item.title);
        }
    }

    /** requestNewsCategory (act 10102). */
    @Test
    public void requestNewsCategory() {
        Calls<List<NewsCategory>> calls = new Calls<List<NewsCategory>>() { };
        JikeApi.requestNewsCategory(app, 1, 2, calls);
        List<NewsCategory> list = calls.await(OK).result;
        assertEquals(2, list.size());
        // Fixed values the stub returns for these arguments: first id 2, favored, and a second
        // category not favored.
        assertEquals(2, (int) list.get(0).id);
        assertEquals(1, (int) list.get(0).isFavor);
        assertEquals(0, (int) list.get(1).isFavor);
    }

    /** requestNewsDetail (act 10201); an unknown id gives the server's NO_DATA. */
    @Test
    public void requestNewsDetail() {
        Calls<News> calls = new Calls<News>() { };
        JikeApi.requestNewsDetail(app, 3, calls);
        News detail = calls.await(OK).result;
        assertEquals(3, (int) detail.id);
        assertEquals(newsItem(3).get("content").getAsString(), detail.content);

        Calls<News> missing = new Calls<News>() { };
        JikeApi.requestNewsDetail(app, 9999, missing);
        // An unknown id goes through all three failure callbacks with NO_DATA, and onSucceed is
        // never called.
        missing.await("worker NO_DATA", "error NO_DATA", "finished NO_DATA");
    }

    /** reportrDevice (act 10301) with its keys and the envelope. */
    @Test
    public void reportDevice() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
        // A fixed IMEI and a connected Wi-Fi network, which the envelope must carry as the imei
        // and network 1.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        JsonObject report = report(10301, l -> JikeApi.reportrDevice(app, l));
        JsonObject envelope = report.getAsJsonObject("envelope");
        assertEquals(1, envelope.get("os").getAsInt());
        assertEquals(1, envelope.get("version").getAsInt());
        assertEquals(1, envelope.get("network").getAsInt());
        assertEquals("861234567890123", envelope.get("imei").getAsString());
        JsonObject data = report.getAsJsonObject("data");
        assertEquals(Build.MANUFACTURER, data.get("manufactuer").getAsString());
        // The value differs between runs, so only that it is positive is checked.
        assertTrue(data.get("mkernel_boot_timeac").getAsLong() > 0);
    }

    /** reportEvent / reportEvents (act 10302); a refused imei is left out. */
    @Test
    public void reportEvents() {
        // Denying READ_PHONE_STATE makes the device id unavailable; the envelope must then omit
        // imei altogether instead of sending an empty value.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        JsonObject report = report(10302, l -> JikeApi.reportEvent(app, event(20, 5), l));
        assertFalse(report.getAsJsonObject("envelope").has("imei"));
        JsonObject stored = list(report).get(0).getAsJsonObject();
        assertEquals(20, stored.get("type").getAsInt());
        assertEquals(5, stored.get("news_id").getAsInt());
        assertEquals("m20", stored.get("message").getAsString());

        BaseEntityList<Event> events = new BaseEntityList<>();
        // A null newsId is accepted inside a batch; only the first element's news_id is compared.
        events.list = Arrays.asList(event(10, 7), event(30, null));
        JsonArray list = list(report(10302, l -> JikeApi.reportEvents(app, events, l)));
        assertEquals(2, list.size());
        assertEquals(7, list.get(0).getAsJsonObject().get("news_id").getAsInt());
    }

    /** reportCategory / reportCategories (act 10303). */
    @Test
    public void reportCategories() {
        NewsCategory category = new NewsCategory();
        category.id = 4;
        category.isFavor = 1;
        // A single category is sent as a one-element list using the keys id and is_favor.
        JsonObject stored = list(report(10303, l -> JikeApi.reportCategory(app, category, l))).get(0).getAsJsonObject();
        assertEquals(4, stored.get("id").getAsInt());
        assertEquals(1, stored.get("is_favor").getAsInt());

        BaseEntityList<NewsCategory> categories = new BaseEntityList<>();
        categories.list = Arrays.asList(category, category);
        // The same object twice still yields two stored entries, so duplicates are not merged.
        assertEquals(2, list(report(10303, l -> JikeApi.reportCategories(app, categories, l))).size());
    }

    /** No server gives NET_ERROR; data "" gives SUCCESS with no result; a code outside the enum, UNKOWN. */
    @Test
    public void serverFaultsReachTheListener() throws Exception {
        // With the stub stopped its port refuses connections, which the client reports as
        // NET_ERROR.
        StubServer.stop();
        HttpServer server = null;
        try {
            Calls<List<News>> calls = new Calls<List<News>>() { };
            JikeApi.requestNews(app, 0, 3, calls);
            calls.await("worker NET_ERROR", "error NET_ERROR", "finished NET_ERROR");

            // Replies served in order, one per request: code 0 with data holding an empty JSON
            // string, then a code that no ResultCode value matches.
            Deque<String> answers = new ArrayDeque<>(List.of("{\"code\":0,\"data\":\"\\\"\\\"\"}", "{\"code\":12345}"));
            // Binds the port from Protocol.ServerUrl, which the stopped stub used, so the client
            // reaches these replies without any reconfiguration.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(Protocol.ServerUrl).getPort()), 0);
            server.createContext("/", exchange -> {
                byte[] answer = answers.poll().getBytes("UTF-8");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            server.start();
            Calls<News> empty = new Calls<News>() { };
            JikeApi.requestNewsDetail(app, 1, empty);
            // Empty data still follows the full success path but yields no News object.
            assertNull(empty.await(OK).result);
            Calls<News> unknown = new Calls<News>() { };
            JikeApi.requestNewsDetail(app, 1, unknown);
            unknown.await("worker UNKOWN", "error UNKOWN", "finished UNKOWN");
        } finally {
            if (server != null) {
                server.stop(0);
            }
            // Runs even when an assertion fails; the hand-made server is stopped first to free the
            // port, so the relaunched stub can bind it and later tests find it there.
            StubServer.restart();
        }
    }

    /** The providers hand on to JikeApi. */
    @Test
    public void providersHandOnToJikeApi() {
        Calls<List<News>> list = new Calls<List<News>>() { };
        // The news provider from the factory must return the same three-item window as a direct
        // JikeApi call.
        ProviderFatory.getNewsProvider().obtainNewsList(app, 0, 3, list);
        assertEquals(3, list.await(OK).result.size());

        Calls<News> detail = new Calls<News>() { };
        ProviderFatory.getNewsProvider().obtainNewsDetail(app, 2, detail);
        assertEquals(newsItem(2).get("content").getAsString(), detail.await(OK).result.content);

        BaseEntityList<Event> events = new BaseEntityList<>();
        events.list = Arrays.asList(event(10, 2));
        // The report provider's batch must reach the stub as one act 10302 record holding the
        // single event.
        assertEquals(1, list(report(10302, l -> ProviderFatory.getReportProvider().reportEvents(app, events, l))).size());
    }
}
