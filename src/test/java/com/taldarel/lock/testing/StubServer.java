package com.taldarel.lock.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * Runs stubs/stub_server.py on a free port for the whole test JVM and points the app's URL
 * settings at it. State lives in the system properties, since Robolectric may load this class in
 * more than one class loader.
 */
public final class StubServer {

    private static final Properties P = System.getProperties();

    private StubServer() {
    }

    public static synchronized void start() {
        if (P.get("stub.process") != null) {
            return;
        }
        try (ServerSocket socket = new ServerSocket(0)) {
            P.setProperty("stub.port", String.valueOf(socket.getLocalPort()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        launch();
        P.setProperty("newslock.api.url", url("/api/"));
        P.setProperty("commonservice.url", url("/service"));
        Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
    }

    private static void launch() {
        try {
            Process process = new ProcessBuilder("python3", "stubs/stub_server.py", "--port", P.getProperty("stub.port"))
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            if (line == null || !line.startsWith("stub listening")) {
                throw new IllegalStateException("stub did not start: " + line);
            }
            P.put("stub.process", process);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the stub, so that its port refuses connections. */
    public static synchronized void stop() {
        Process process = (Process) P.remove("stub.process");
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Starts the stub again on the same port. */
    public static synchronized void restart() {
        if (P.get("stub.process") == null) {
            launch();
        }
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + P.getProperty("stub.port") + path;
    }

    /** GET of a stub path, such as /stored or /requests. */
    public static String get(String path) {
        try (InputStream in = new URL(url(path)).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, moving its clock on, until the condition holds (10 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
