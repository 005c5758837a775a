/*
 * Checks small library pieces under Robolectric: two ImageDownloader wrappers, LongLog's block
 * splitting, file output and object dump, and SharePreferenceManager's float-view position. Both
 * wrappers get the same stream, whose skip always returns 0, so a skip that works can only come
 * from the wrapper. Log output is read back through ShadowLog and from a file on the emulated
 * external storage.
 */
package com.renlara.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.renlara.library.imageloader.core.assist.FlushedInputStream;
import com.renlara.library.imageloader.core.download.ImageDownloader;
import com.renlara.library.imageloader.core.download.NetworkDeniedImageDownloader;
import com.renlara.library.imageloader.core.download.SlowNetworkImageDownloader;
import com.renlara.library.log.LongLog;
import com.renlara.library.manager.SharePreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /** A stream whose skip never skips, as slow network streams do. */
    private static InputStream stream() {
        return new ByteArrayInputStream(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}) {
            @Override
            public synchronized long skip(long n) {
                return 0;
            }
        };
    }

    /**
     * There is one fixed stream per test instance, so assertSame shows whether a wrapper passed it
     * through untouched.
     */
    private final InputStream opened = stream();
    private final ImageDownloader wrapped = (uri, extra) -> opened;

    /** http and https are refused, other schemes get the wrapped downloader's stream. */
    @Test
    public void networkDeniedImageDownloader() throws Exception {
        ImageDownloader downloader = new NetworkDeniedImageDownloader(wrapped);
        // The uppercase HTTPS checks that the scheme match ignores case.
        for (String uri : new String[] {"http://img.example/a.png", "HTTPS://img.example/a.png"}) {
            try {
                downloader.getStream(uri, null);
                fail(uri);
            } catch (IllegalStateException expected) {
            }
        }
        assertSame(opened, downloader.getStream("file:///sdcard/a.png", null));
        assertSame(opened, downloader.getStream("drawable://12", null));
    }

    /** http/https streams come back in a FlushedInputStream whose skip skips the full count. */
    @Test
    public void slowNetworkImageDownloader() throws Exception {
        ImageDownloader downloader = new SlowNetworkImageDownloader(wrapped);
        // A non-network URI comes back unwrapped, as the very same object.
        assertSame(opened, downloader.getStream("assets://a.png", null));
        InputStream in = downloader.getStream("https://img.example/a.png", null);
        assertTrue(in instanceof FlushedInputStream);
        // This traces over the ten bytes 0 to 9. skip(4) passes 0 to 3, read gives 4, skip(100)
        // can only pass the five bytes left, 5 to 9, and the next read hits the end.
        assertEquals(4, in.skip(4));
        assertEquals(4, in.read());
        assertEquals(5, in.skip(100));
        assertEquals(-1, in.read());
    }

    /** Long messages are split into 3500-char blocks under tag[i], only when logging is allowed. */
    @Test
    public void longLog() throws Exception {
        // The text is 3500 a's, a newline, then 4500 b's. The expected blocks are the a's, 3500
        // b's and the remaining 1000 b's, so the newline lands in none of them.
        String text = "a".repeat(3500) + "\n" + "b".repeat(4500);
        LongLog.setLogAllowed(false);
        LongLog.d("off", text);
        // With logging off nothing is written, checked through the tag of the first block.
        assertTrue(ShadowLog.getLogsForTag("off[0]").isEmpty());

        LongLog.setLogAllowed(true);
        try {
            LongLog.d("on", text);
            // A message that fits in one block keeps its bare tag, with no [i] suffix.
            LongLog.d("short", "one block");
            LongLog.file("file", "first");
            // log.txt ends up holding only "second", so each file call replaces the file rather
            // than appending to it.
            LongLog.file("file", "second");
        } finally {
            LongLog.setLogAllowed(false);
        }
        assertEquals("a".repeat(3500), ShadowLog.getLogsForTag("on[0]").get(0).msg);
        assertEquals("b".repeat(3500), ShadowLog.getLogsForTag("on[1]").get(0).msg);
        assertEquals("b".repeat(1000), ShadowLog.getLogsForTag("on[2]").get(0).msg);
        assertTrue(ShadowLog.getLogsForTag("on[3]").isEmpty());
        assertEquals("one block", ShadowLog.getLogsForTag("short").get(0).msg);
        File log = new File(Environment.getExternalStorageDirectory(), "log.txt");
        assertEquals("second", new String(Files.readAllBytes(log.toPath()), "UTF-8"));

        // null becomes the text null. Fields are dumped in declaration order as ["name":value],
        // and the boxed Integer prints like the int.
        assertEquals("null", LongLog.getObjectString(null));
        assertEquals("[\"x\":3][\"y\":7]", LongLog.getObjectString(new Point(3, 7)));
    }

    /**
     * Mixes a primitive field and a boxed field for getObjectString.
     */
    private static class Point {
        final int x;
        final Integer y;

        Point(int x, Integer y) {
            this.x = x;
            this.y = y;
        }
    }

    /** The float view's last position is saved and read back. */
    @Test
    public void floatViewPosition() {
        SharePreferenceManager manager = SharePreferenceManager.getInstance(RuntimeEnvironment.getApplication());
        manager.setFloatViewLastPositionX(120);
        manager.setFloatViewLastPositionY(-45);
        // 0 is only the fallback, so reading back 120 and -45 shows the stored values, sign
        // included, came back.
        assertEquals(120, manager.getFloatViewLastPositionX(0));
        assertEquals(-45, manager.getFloatViewLastPositionY(0));
    }
}
