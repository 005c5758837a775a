/*
 * Exercises the preferences screen's update check end to end under Robolectric, against the shared
 * stub server that is started once for the class. checkUpdate builds PreferencesActivity and calls
 * the click listener of the "check_update" preference directly. offeredDialog then waits until the
 * latest dialog is an UpdateVersionDialog. From there the tests press the dialog's confirm button
 * and check the started installer intent and the downloaded file, or the toast a failed download
 * leaves. Background results are awaited with StubServer.waitFor, which idles the main looper
 * while it polls.
 */
package com.taldarel.lock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.Preference;
import android.widget.TextView;

import com.renlara.library.downloader.Downloader;
import com.renlara.library.downloader.exception.Error;
import com.taldarel.lock.testing.StubServer;
import com.taldarel.newslock.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Robolectric's application for the running test; shadowOf(app) records the activities started
     * through it, which the install test reads back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStub() {
        // start returns at once if the stub already runs, so every test class can call it and the
        // process lives for the whole JVM.
        StubServer.start();
    }

    private PreferencesActivity checkUpdate() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        Preference preference = activity.findPreference("check_update");
        // Invokes the listener itself instead of clicking a view, so no preference list has to be
        // laid out; the boolean it returns is not used.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return activity;
    }

    private Dialog offeredDialog() {
        checkUpdate();
        // The version check answers asynchronously, so the dialog exists only after the looper has
        // delivered the result; testing the latest dialog's type keeps any other dialog from
        // satisfying the wait.
        StubServer.waitFor("update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateVersionDialog);
        return ShadowDialog.getLatestDialog();
    }

    /** A newer version is offered; confirm downloads the APK and opens the installer on it. */
    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        Dialog dialog = offeredDialog();
        TextView message = dialog.findViewById(R.id.message_new_version);
        // Expected text is the success string followed by the offered version code 2, name 1.1 and
        // the update notes, separated by single spaces.
        assertEquals(app.getString(R.string.success_getversion) + "2 1.1 修复了若干问题", message.getText().toString());

        dialog.findViewById(R.id.update_new_version_confirm).performClick();
        // Confirming dismisses the dialog at once, before the download has finished.
        assertFalse(dialog.isShowing());
        // The installer intent appears only after the background download completes, so it has to
        // be polled for.
        StubServer.waitFor("installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        File apk = new File(intent.getData().getPath());
        assertEquals(new File(Downloader.getInstance().getDownloadPath(app), "newslock-update.apk"), apk);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/newslock-update.apk")), Files.readAllBytes(apk.toPath()));
        // Downloads are written under a name with POSTFIX_TEMP appended; no such file may remain
        // once the finished APK is in place.
        assertFalse(new File(apk.getPath() + Downloader.POSTFIX_TEMP).exists());
    }

    /** With the installed code equal to the offered one no dialog shows. */
    @Test
    public void sameVersionShowsNoDialog() {
        // Sets the installed versionCode to 2, the code the stub offers, so the check finds
        // nothing newer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        checkUpdate();
        AtomicBoolean answered = new AtomicBoolean();
        // Queues a marker behind every task already waiting on AsyncTask's serial executor; once
        // it has run and waitFor has idled the looper, results posted by those earlier tasks have
        // been delivered.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> answered.set(true));
        StubServer.waitFor("version answer", answered::get);
        // Matching versions must produce neither a toast nor a dialog.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** A download error (here no network) shows its message as a toast. */
    @Test
    public void downloadErrorShowsToast() {
        Dialog dialog = offeredDialog();
        // The network is cleared only after the dialog is shown, so the version check succeeds and
        // only the download sees no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        dialog.findViewById(R.id.update_new_version_confirm).performClick();
        // The assertion follows the click without waiting, so the toast must already be shown when
        // performClick returns.
        assertEquals(Error.ERROR_NETWORK_DISCONNECTED.message, ShadowToast.getTextOfLatestToast());
    }
}
