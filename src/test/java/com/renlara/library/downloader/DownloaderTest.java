/*
 * Drives the Downloader singleton under Robolectric with two servers: the shared stub for
 * whole-file downloads, and a per-test socket Server. Server sends the first HALF bytes and then
 * holds the connection until released. A dynamic-proxy listener logs every callback as its name
 * plus its non-Context arguments, and tests filter or wait on that log by name and URL. setUp
 * points the downloader at the download folder, registers the listener and starts a Server.
 * tearDown unregisters the listener, turns Wi-Fi only off, stops every task, then releases and
 * closes the Server.
 */
package com.renlara.library.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.renlara.library.downloader.exception.Error;
import com.taldarel.lock.testing.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    /**
     * This is how many bytes Server sends before it holds, and how long a held .tmp file becomes.
     * The stubbed APK must be longer than this.
     */
    private static final int HALF = 20000;
    /**
     * Loaded once. Several tests require a downloaded file to equal these bytes exactly.
     */
    private static byte[] body;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Downloader downloader = Downloader.getInstance();
    private final List<Object[]> calls = new ArrayList<>();
    /** Records {method name, arguments but the Context}. */
    private final IDownloadListener listener = (IDownloadListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {IDownloadListener.class}, (proxy, method, args) -> {
                // Object methods are not logged. equals compares identity with the proxy, so
                // removeListener can match this listener, and the remaining Object methods run on
                // the test instance.
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? (Object) (proxy == args[0]) : method.invoke(this, args);
                }
                // Context arguments are dropped, so index 1 is the URL and later indexes shift.
                // For example, onCompleted is logged as {name, url, alias, savePath}, with the
                // save path at index 3.
                calls.add(Stream.concat(Stream.of(method.getName()), Arrays.stream(args == null ? new Object[0] : args)
                        .filter(arg -> !(arg instanceof Context))).toArray());
                return null;
            });
    /**
     * A new Server for each test starts with a fresh latch and no recorded range.
     */
    private Server server;

    @BeforeClass
    public static void startStub() throws IOException {
        StubServer.start();
        body = Files.readAllBytes(Paths.get("stubs/files/newslock-update.apk"));
    }

    @Before
    public void setUp() throws IOException {
        // Every test starts from the download folder again, because other tests move the path to
        // the SD card or clear it.
        downloader.setDownloadPath(app, "download");
        downloader.registerListener(listener);
        server = new Server();
    }

    @After
    public void tearDown() throws IOException {
        downloader.removeListener(listener);
        downloader.setDownloadOnlyWifi(false);
        // Stopping every task keeps running downloads from spilling into the next test, which
        // reuses the singleton.
        downloader.stopAllTask(app);
        // Releasing the latch lets held answers finish, and closing the socket ends the accept
        // loop.
        server.release.countDown();
        server.socket.close();
    }

    private List<Object[]> calls(String name, String url) {
        // A null url matches every URL for that callback name.
        return calls.stream().filter(c -> c[0].equals(name) && (url == null || c[1].equals(url))).toList();
    }

    private Object[] await(String name, String url) {
        // Blocks until a matching callback is logged, then returns the earliest one.
        StubServer.waitFor(name, () -> !calls(name, url).isEmpty());
        return calls(name, url).get(0);
    }

    private String url(String alias) {
        return server.base + alias;
    }

    private File file(String alias) {
        // getDownloadPath ends in a separator, so the alias is appended directly.
        return new File(downloader.getDownloadPath(app) + alias);
    }

    private byte[] bytes(String alias) throws IOException {
        return Files.readAllBytes(file(alias).toPath());
    }

    private void addHeld(String... aliases) {
        for (String alias : aliases) {
            downloader.addTask(app, url(alias), alias);
        }
        // A task counts as held once its .tmp file is exactly HALF bytes long, the part Server
        // sends before waiting.
        StubServer.waitFor("first part", () -> Arrays.stream(aliases)
                .allMatch(alias -> file(alias + Downloader.POSTFIX_TEMP).length() == HALF));
    }

    /** addTask notes an existing file and a running URL; it downloads into .tmp, then renames. */
    @Test
    public void addTaskDownloadsAndRenamesTheTempFile() throws Exception {
        String url = StubServer.url("/files/newslock-update.apk");
        String path = file("add.apk").getPath();
        // A one-byte file at the target path makes addTask report onFileExist, yet the finished
        // download still replaces it with the full body.
        Files.write(file("add.apk").toPath(), new byte[] {1});
        downloader.addTask(app, url, "add.apk");
        // Adding the same URL while the first task is queued or running gives one onTaskExist.
        downloader.addTask(app, url, "add.apk");
        assertEquals(path, calls("onFileExist", url).get(0)[2]);
        assertEquals(1, calls("onTaskExist", url).size());
        assertEquals(1, calls("onTaskWaiting", url).size());
        assertEquals(path, await("onCompleted", url)[3]);
        // onTaskStart carries the .tmp path at index 2. After completion that file is gone, which
        // shows it was renamed.
        assertEquals(path + Downloader.POSTFIX_TEMP, calls("onTaskStart", url).get(0)[2]);
        assertArrayEquals(body, bytes("add.apk"));
        assertFalse(new File(path + Downloader.POSTFIX_TEMP).exists());
    }

    /** deleteTask drops the partial file; stopTask keeps it and adding again resumes with Range. */
    @Test
    public void stopAndDeleteTask() throws Exception {
        String url = url("stop.apk");
        // Both tasks are held at HALF bytes before one is deleted and the other stopped.
        addHeld("stop.apk", "delete.apk");
        downloader.deleteTask(app, url("delete.apk"));
        assertFalse(file("delete.apk" + Downloader.POSTFIX_TEMP).exists());
        downloader.stopTask(app, url);
        // onTaskCancel is logged as {name, url, completedSize, savePath}, so index 3 is the final
        // path, not the .tmp.
        assertEquals(file("stop.apk").getPath(), calls("onTaskCancel", url).get(0)[3]);
        downloader.addTask(app, url, "stop.apk");
        await("onCompleted", url);
        // The resumed request asks for bytes=20000-. Server replies 206 with only the rest of the
        // body, and the file still matches in full.
        assertEquals("bytes=" + HALF + "-", server.range);
        assertArrayEquals(body, bytes("stop.apk"));
        assertTrue(calls("onError", null).isEmpty());
    }

    /** A body that lasts longer than the callback's rate reports its progress. */
    @Test
    public void slowBodyReportsProgress() throws Exception {
        String url = url("slow.apk");
        addHeld("slow.apk");
        // Holding for 1.1 s makes the download last long enough that at least one progress report
        // falls while only part of the body has arrived.
        Thread.sleep(1100);
        server.release.countDown();
        await("onCompleted", url);
        Object[] progress = calls("onUpdateProgress", url).get(0);
        // The progress entry holds the percent at index 3, current at 4 and total at 5. For
        // example, 20000 current of 40000 total should give 50.
        assertEquals((long) body.length, progress[5]);
        assertEquals(100f * (Long) progress[4] / body.length, (Float) progress[3], 0.01f);
        assertTrue((Long) progress[4] > 0 && (Long) progress[4] < body.length);
    }

    /** setTaskLimit cancels all tasks (stopAllTask, newest first) and requeues them to completion. */
    @Test
    public void setTaskLimitRequeuesTasks() throws Exception {
        addHeld("a.apk", "b.apk");
        try {
            // Limit 1 with two running tasks: both are cancelled, b first, then requeued. The
            // resumed requests carry a Range, so Server sends the rest at once without waiting for
            // release.
            downloader.setTaskLimit(app, 1);
            assertEquals(Arrays.asList(url("b.apk"), url("a.apk")),
                    calls("onTaskCancel", null).stream().map(c -> c[1]).toList());
            await("onCompleted", url("a.apk"));
            await("onCompleted", url("b.apk"));
        } finally {
            // Put back in finally so later tests run with a limit of 3.
            downloader.setTaskLimit(app, 3);
        }
        assertArrayEquals(body, bytes("a.apk"));
        assertArrayEquals(body, bytes("b.apk"));
    }

    /** A short body, Wi-Fi only on (default) mobile for a running and a later task, and no network reach onError. */
    @Test
    public void errorsReachOnError() {
        String wifi = url("wifi.apk");
        String later = url("later.apk");
        String cut = url("short.apk");
        // For /short, Server sends HALF bytes and closes, short of the promised Content-Length,
        // which reaches onError as ERROR_FILE_LENGTH.
        downloader.addTask(app, cut, "short.apk");
        assertEquals(Error.ERROR_FILE_LENGTH.code, await("onError", cut)[2]);
        // wifi.apk starts before Wi-Fi only is switched on, so the setting must also stop a task
        // already running. later.apk covers a task added afterwards.
        downloader.addTask(app, wifi, "wifi.apk");
        downloader.setDownloadOnlyWifi(true);
        downloader.addTask(app, later, "later.apk");
        server.release.countDown();
        assertEquals(Error.ERROR_ONLY_WIFI.code, await("onError", wifi)[2]);
        assertEquals(Error.ERROR_ONLY_WIFI.code, await("onError", later)[2]);

        // With no active network, the next addTask reports disconnected. Index 1 is used because
        // the first onError for this URL was the Wi-Fi one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        downloader.addTask(app, wifi, "offline.apk");
        assertEquals(Error.ERROR_NETWORK_DISCONNECTED.code, calls("onError", wifi).get(1)[2]);
    }

    /** A first addTask, before any download path was set, saves into the default directory. */
    @Test
    public void addTaskBeforeAnyPathUsesTheDefaultDirectory() throws Exception {
        // Reflection clears the private mDownloadDir, so this addTask runs as if setDownloadPath
        // had never been called on the singleton.
        Field dir = Downloader.class.getDeclaredField("mDownloadDir");
        dir.setAccessible(true);
        dir.set(downloader, null);
        String url = StubServer.url("/files/newslock-update.apk");
        downloader.addTask(app, url, "first.apk");
        Object path = await("onCompleted", url)[3];
        // file() goes through getDownloadPath, so the default directory the downloader picked must
        // also be the one it reports.
        assertEquals(file("first.apk").getPath(), path);
        assertArrayEquals(body, bytes("first.apk"));
    }

    /** With an SD card setDownloadPath("apk") gives and makes "<sd>/apk/". */
    @Test
    public void setDownloadPathNormalisesTheDirectory() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        downloader.setDownloadPath(app, "apk");
        File dir = new File(Environment.getExternalStorageDirectory(), "apk");
        // The reported path ends in a slash, which file() relies on.
        assertEquals(dir.getAbsolutePath() + "/", downloader.getDownloadPath(app));
        assertTrue(dir.isDirectory());
    }

    /** formatSpeed as its comment says. */
    @Test
    public void formatSpeedPicksTheUnit() {
        // 2 MiB is shown in MB and 1536 in KB, while exactly 1024 stays in bytes. 0 gives an empty
        // string.
        assertEquals("2.00 MB/s", downloader.formatSpeed(2 * 1024 * 1024));
        assertEquals("1.50 KB/s", downloader.formatSpeed(1536));
        assertEquals("1024.00 B/s", downloader.formatSpeed(1024));
        assertEquals("", downloader.formatSpeed(0));
    }

    /** Serves body: a Range from its offset; else HALF bytes, then stop ("short") or wait for release. */
    private static final class Server extends Thread {
        /**
         * Binding to port 0 on loopback with a backlog of 50 lets the system pick a free port,
         * which goes into base.
         */
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        final String base = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        /**
         * One latch serves all held answers of this Server, so a single countDown lets every
         * waiting answer finish.
         */
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * volatile because answer threads write it and the test thread reads it.
         */
        volatile String range;

        Server() throws IOException {
            // Accepting starts in the constructor, after the field initialisers, so run sees the
            // socket and the latch already set.
            start();
        }

        @Override
        public void run() {
            try {
                // Each connection is answered on its own thread, so a held answer does not block
                // the next accept. Closing the socket throws and ends the loop.
                while (true) {
                    Socket client = socket.accept();
                    new Thread(() -> answer(client)).start();
                }
            } catch (IOException closed) {
            }
        }

        private void answer(Socket client) {
            try (Socket c = client) {
                // Reads only the request head, up to the blank line.
                String head = new Scanner(c.getInputStream()).useDelimiter("\r\n\r\n").next();
                int from = 0;
                if (head.contains("Range: ")) {
                    // Keeps the value after "Range: ", e.g. bytes=20000-, and strips the
                    // non-digits to get the offset 20000.
                    range = head.replaceAll("(?s).*Range: (\\S+).*", "$1");
                    from = Integer.parseInt(range.replaceAll("\\D", ""));
                }
                // The status is 206 when resuming and 200 otherwise. Content-Length is the
                // remainder from the offset, e.g. body.length minus 20000.
                c.getOutputStream().write(("HTTP/1.1 " + (from > 0 ? 206 : 200) + " OK\r\nContent-Length: "
                        + (body.length - from) + "\r\nConnection: close\r\n\r\n").getBytes());
                if (from == 0) {
                    c.getOutputStream().write(body, 0, HALF);
                    // /short stops after HALF bytes. Otherwise the answer waits up to 10 s for
                    // release, and closes unfinished if it does not come.
                    if (head.contains("/short") || !release.await(10, TimeUnit.SECONDS)) {
                        return;
                    }
                    // After release, the rest is sent from HALF, completing the body.
                    from = HALF;
                }
                c.getOutputStream().write(body, from, body.length - from);
            } catch (Exception clientGone) {
            }
        }
    }
}
