/*
 * Exercises CommonServiceApi under Robolectric against a local stub server: version lookup,
 * feedback, exception reports, an unreachable server and an unexpected response code. Each test
 * passes a Calls listener that records the callbacks as strings, waits until enough have arrived,
 * and compares the whole sequence. Calls that send reports are checked by reading the stub's
 * /stored list before and after, then picking the newest new entry with the expected act number.
 * The two tests that change global state restore it in finally: one changes whether the stub is
 * running, the other the commonservice.url system property.
 */
package com.renlara.commonservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renlara.commonservice.entity.ExceptionInfo;
import com.renlara.commonservice.entity.Feedback;
import com.renlara.commonservice.entity.ProgramExceptions;
import com.renlara.commonservice.entity.Version;
import com.sun.net.httpserver.HttpServer;
import com.taldarel.lock.testing.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonServiceApiTest {

    @BeforeClass
    public static void startStub() {
        // The stub is started once for the class. One test stops it and restarts it afterwards.
        StubServer.start();
    }

    /**
     * Turns each callback into an entry of an ordered list, so a test checks both which callbacks
     * ran and in what order.
     */
    private abstract static class Calls<T> extends ServiceListener<T> {
        final List<Object> seen = new ArrayList<>();
        T result;

        @Override
        public void onSucceed(Context context, T value) {
            // result is stored before "succeed" is recorded, so once await sees "succeed" the
            // value is already set.
            result = value;
            seen.add("succeed");
        }

        @Override
        public void onFailed(Context context, ErrorCode errorCode) {
            // The error code is folded into the text, e.g. "failed SERVER_ERROR", so it is part of
            // the comparison.
            seen.add("failed " + errorCode);
        }

        @Override
        public void onFinished(Context context, ErrorCode errorCode) {
            seen.add("finished " + errorCode);
        }

        Calls<T> await(Object... expected) {
            // It waits only until the count reaches the expected length and then compares. An
            // extra or misordered callback therefore fails the equality check instead of being
            // waited for.
            StubServer.waitFor("callbacks", () -> seen.size() >= expected.length);
            assertEquals(Arrays.asList(expected), seen);
            return this;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts the stored entries, runs the call, waits for success, then scans only the entries
     * added since, newest first, and returns the data of the first one whose act matches. For
     * example, with 4 entries before and 6 after, index 5 is checked and then index 4. If no new
     * entry carries the act, the test fails.
     */
    private static JsonObject report(int act, Calls<?> calls, Runnable call) {
        int before = JsonParser.parseString(StubServer.get("/stored")).getAsJsonArray().size();
        call.run();
        calls.await("succeed", "finished SUCCESS");
        JsonArray stored = JsonParser.parseString(StubServer.get("/stored")).getAsJsonArray();
        for (int i = stored.size() - 1; i >= before; i--) {
            if (stored.get(i).getAsJsonObject().get("act").getAsInt() == act) {
                return stored.get(i).getAsJsonObject().getAsJsonObject("data");
            }
        }
        throw new AssertionError("no act " + act);
    }

    /** getVersion gives every field of the stub's version, then onFinished(SUCCESS). */
    @Test
    public void getVersion() throws Exception {
        // The expected values are read from stubs/version.json rather than written into the test.
        JsonObject expected = JsonParser.parseReader(new FileReader("stubs/version.json")).getAsJsonObject();
        Calls<Version> calls = new Calls<Version>() { };
        CommonServiceApi.getVersion(app, calls);
        Version version = calls.await("succeed", "finished SUCCESS").result;
        // The JSON keys map to differently named fields: description to desc, force_update to
        // forceUpdate, release_date to releaseDate.
        assertEquals(expected.get("code").getAsInt(), (int) version.code);
        assertEquals(expected.get("name").getAsString(), version.name);
        assertEquals(expected.get("description").getAsString(), version.desc);
        assertEquals(expected.get("icon").getAsString(), version.icon);
        // downloadUrl is compared with StubServer.url, so it must resolve to the running stub's
        // own address.
        assertEquals(StubServer.url("/files/newslock-update.apk"), version.downloadUrl);
        assertEquals(expected.get("force_update").getAsInt(), (int) version.forceUpdate);
        assertEquals(expected.get("release_date").getAsInt(), (int) version.releaseDate);
    }

    /** feedback arrives with contact, content and the device info as JSON in extra. */
    @Test
    public void feedback() {
        Calls<Feedback> calls = new Calls<Feedback>() { };
        // report only finds the feedback if the call is stored under act 1000102.
        JsonObject data = report(1000102, calls, () -> CommonServiceApi.feedback(app, "contact", "content", calls));
        assertEquals("contact", data.get("contact").getAsString());
        assertEquals("content", data.get("content").getAsString());
        // extra holds a JSON string, not a nested object, so it is parsed a second time before its
        // fields are read.
        JsonObject extra = JsonParser.parseString(data.get("extra").getAsString()).getAsJsonObject();
        assertEquals(Build.VERSION.RELEASE, extra.get("os_version").getAsString());
        assertEquals(Build.MANUFACTURER, extra.get("manufacturer").getAsString());
    }

    /** reportException / reportExceptions arrive with the version code, each stack trace and extra, and the device. */
    @Test
    public void reportExceptions() {
        Calls<ProgramExceptions> one = new Calls<ProgramExceptions>() { };
        JsonObject data = report(1000103, one,
                () -> CommonServiceApi.reportException(app, new IllegalStateException("boom"), "first", one));
        // The version code sent with the report must be 1 in the test build.
        assertEquals(1, data.get("version_code").getAsInt());
        assertEquals(Build.MANUFACTURER, data.getAsJsonObject("device").get("manufacturer").getAsString());
        JsonObject info = data.getAsJsonArray("exceptions").get(0).getAsJsonObject();
        assertTrue(info.get("exception").getAsString().startsWith("java.lang.IllegalStateException: boom"));
        // The text must contain a frame from this test class. This shows the whole stack trace is
        // sent, not just the message.
        assertTrue(info.get("exception").getAsString().contains("at " + getClass().getName()));
        assertEquals("first", info.get("extra").getAsString());

        // Two exceptions of different kinds check that list order is kept and that an Error is
        // reported as well as an Exception.
        List<ExceptionInfo> list = Arrays.asList(new ExceptionInfo(new RuntimeException("a"), "x"),
                new ExceptionInfo(new Error("b"), "y"));
        Calls<ProgramExceptions> many = new Calls<ProgramExceptions>() { };
        JsonArray exceptions = report(1000103, many, () -> CommonServiceApi.reportExceptions(app, list, many))
                .getAsJsonArray("exceptions");
        assertEquals(2, exceptions.size());
        assertTrue(exceptions.get(1).getAsJsonObject().get("exception").getAsString().startsWith("java.lang.Error: b"));
        assertEquals("y", exceptions.get(1).getAsJsonObject().get("extra").getAsString());
    }

    /** With the server unreachable onFailed gets SERVER_ERROR and onFinished still runs. */
    @Test
    public void unreachableServerGivesServerError() {
        // With the stub stopped, the connection fails. Restarting in finally keeps later tests
        // working even when the assertion fails.
        StubServer.stop();
        try {
            Calls<Version> calls = new Calls<Version>() { };
            CommonServiceApi.getVersion(app, calls);
            // onFinished follows the failure and carries the same code.
            calls.await("failed SERVER_ERROR", "finished SERVER_ERROR");
        } finally {
            StubServer.restart();
        }
    }

    /** A server code outside the enum reaches onFailed as UNKOWN. */
    @Test
    public void unknownServerCodeBecomesUnkown() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every request gets HTTP 200 with a code the client does not know, so only the
            // mapping of an unknown code is exercised.
            byte[] body = "{\"code\":12345}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = System.getProperty("commonservice.url");
        // The call must read its base URL from this property at call time. The earlier value is
        // put back in finally.
        System.setProperty("commonservice.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            Calls<Version> calls = new Calls<Version>() { };
            CommonServiceApi.getVersion(app, calls);
            calls.await("failed UNKOWN", "finished UNKOWN");
        } finally {
            System.setProperty("commonservice.url", url);
            server.stop(0);
        }
    }
}
