/*
 * Tests the settings activity and the Launcher activity in Robolectric, with a package-manager
 * shadow that answers option queries the way the platform does. Helpers add fake home activities
 * and preferred defaults to the shadow package manager, click preferences by key, press dialog
 * buttons by view id, and read the saved launcher from the default shared preferences. Most of
 * them idle the main looper afterwards, so dialogs and activity results are in place before
 * anything is asserted. Some tests also reach the lock screen to check the receiver or the detail
 * page's image setting.
 */
package com.taldarel.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldarel.lock.entity.News;
import com.taldarel.lock.launcher.Launcher;
import com.taldarel.lock.receiver.ScreenBroadCastReciever;
import com.taldarel.lock.testing.StubServer;
import com.taldarel.lock.view.pager.DetailPageView;
import com.taldarel.newslock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.OptionsPackageManager.class)
public class SettingsTest {

    /** Robolectric answers queryIntentActivityOptions with null; the platform leaves out the caller. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class OptionsPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected List<ResolveInfo> queryIntentActivityOptions(ComponentName caller, Intent[] specifics, Intent intent, int flags) {
            // The ordinary resolution of the intent is the starting point. The specifics array is
            // not used, so the result is the matching activities minus the caller.
            List<ResolveInfo> list = queryIntentActivities(intent, flags);
            list.removeIf(info -> caller.getClassName().equals(info.activityInfo.name));
            return list;
        }
    }

    /**
     * These fields are set again for each test instance, so they follow that test's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();
    /**
     * This app's own launcher component, which makeDefault can mark as the preferred home.
     */
    private final ComponentName ours = new ComponentName(app, Launcher.class);

    @BeforeClass
    public static void startStub() {
        StubServer.start();
    }

    /** Lock screens left open and the receiver registered on an earlier test's application. */
    @Before
    @After
    public void reset() throws Exception {
        // Both flags are private statics, so reflection is needed to reset them.
        Field showing = LockerActivity.class.getDeclaredField("sShowing");
        Field receiver = ScreenBroadCastReciever.class.getDeclaredField("sReceiver");
        showing.setAccessible(true);
        receiver.setAccessible(true);
        // sShowing is cleared so a lock screen left showing by one test cannot redirect Launcher
        // in the next.
        showing.set(null, false);
        receiver.set(null, null);
    }

    private PreferencesActivity settings() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Work posted during setup runs here, before the preference list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Finds the list row whose Preference has this key and clicks at that position. An unknown key
     * clicks nothing, and the looper is idled either way.
     */
    private static void click(PreferencesActivity activity, String key) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static IntentFilter homeFilter() {
        // One filter serves both to declare a home activity and to mark it preferred, so the two
        // always match.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private ComponentName addHome(String pkg) {
        // The activity class is the package name plus ".Home", so "com.other.home" gives
        // com.other.home.Home.
        ComponentName home = new ComponentName(pkg, pkg + ".Home");
        shadowOf(pm).addActivityIfNotPresent(home);
        shadowOf(pm).addIntentFilterForActivity(home, homeFilter());
        return home;
    }

    private void makeDefault(ComponentName home) {
        // Both packages that the tests ever mark preferred are cleared first, so only the given
        // home remains the default.
        pm.clearPackagePreferredActivities("com.other.home");
        pm.clearPackagePreferredActivities(app.getPackageName());
        // No set of alternatives is passed, so the home is preferred on its own.
        pm.addPreferredActivity(homeFilter(), IntentFilter.MATCH_CATEGORY_EMPTY, null, home);
    }

    private static String dialogTitle() {
        // The guide's dialogs carry their own title view, so the text is read from
        // alert_dialog_title, not from the dialog's title.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_title)).getText().toString();
    }

    private static void press(int button) {
        // The button is found as a view by its id inside the latest dialog, and the looper is
        // idled so its click handler finishes.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String savedLauncher() throws Exception {
        String uri = PreferenceManager.getDefaultSharedPreferences(app).getString("launcher_after_unlock", null);
        // The preference holds an intent URI. Parsing it back gives the component's class name, or
        // null when nothing is saved.
        return uri == null ? null : Intent.parseUri(uri, 0).getComponent().getClassName();
    }

    private String started() {
        // Consumes the most recent started intent and returns its target class.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private LockerActivity lockScreen() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        StubServer.waitFor("locker start", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(LockerActivity.class.getName(), started());
        // The lock screen is built without the recorded intent once the started intent has been
        // checked.
        return Robolectric.buildActivity(LockerActivity.class).setup().get();
    }

    /** The launcher icon opens the settings, which register the screen receiver. */
    @Test
    public void settingsShowPreferencesAndRegisterScreenReceiver() {
        PreferencesActivity activity = settings();
        ListAdapter adapter = activity.getListView().getAdapter();
        // The five rows must appear in exactly this order, with no extras.
        int[] titles = {R.string.pref_wifi_download_image, R.string.pref_home_button,
                R.string.pref_disable_system_locker, R.string.pref_launcher_after_unlock, R.string.pref_check_update};
        assertEquals(titles.length, adapter.getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(activity.getString(titles[i]), ((Preference) adapter.getItem(i)).getTitle());
        }
        // A lock screen starting on screen off shows that the settings registered the receiver.
        lockScreen();
    }

    /** Clear dialog, its result, set dialog and its result chained through onActivityResult. */
    @Test
    public void homeButtonGuideChainsDialogsThroughResults() {
        // Another home is the default, so the guide opens with the clear-defaults dialog.
        makeDefault(addHome("com.other.home"));
        PreferencesActivity activity = settings();
        ShadowActivity shadow = shadowOf(activity);
        click(activity, "home_button");
        assertEquals(activity.getString(R.string.cld_clear_defaults), dialogTitle());
        press(R.id.alert_dialog_btn_ok);
        ShadowActivity.IntentForResult details = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());
        // OK opens the app details screen for the default home's package and asks for a result.
        assertEquals("package:com.other.home", details.intent.getDataString());
        assertEquals(R.id.hbw__set_launcher_after_clear, details.requestCode);

        // The other home is still the default when the result arrives, so the clear dialog appears
        // again.
        shadow.receiveResult(details.intent, 0, null);
        assertEquals(activity.getString(R.string.cld_clear_defaults), dialogTitle());
        press(R.id.alert_dialog_btn_ok);
        details = shadow.getNextStartedActivityForResult();
        pm.clearPackagePreferredActivities("com.other.home");
        // With the default cleared and the shadow set to show a chooser, the next result moves the
        // guide on to the set dialog.
        shadowOf(pm).setShouldShowActivityChooser(true);
        shadow.receiveResult(details.intent, 0, null);
        assertEquals(activity.getString(R.string.cld_title), dialogTitle());

        press(R.id.alert_dialog_btn_ok);
        ShadowActivity.IntentForResult home = shadow.getNextStartedActivityForResult();
        assertTrue(home.intent.hasCategory(Intent.CATEGORY_HOME));
        // The home intent carries is_from_setings, so Launcher can tell it apart from a real home
        // press.
        assertTrue(home.intent.getBooleanExtra("is_from_setings", false));
        assertEquals(R.id.hbw__set_launcher_after_unlock_id, home.requestCode);
        // With this app now the preferred home, the returned result brings up an alert dialog
        // whose list holds one entry.
        makeDefault(ours);
        shadow.receiveResult(home.intent, 0, null);
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
    }

    /** With only this launcher the set dialog shows; skip and cancel update the setting. */
    @Test
    public void homeButtonSkipOrCancelUpdatesSetting() {
        PreferencesActivity activity = settings();
        CheckBoxPreference home = (CheckBoxPreference) activity.findPreference("home_button");
        // The checkbox starts checked.
        assertTrue(home.isChecked());
        click(activity, "home_button");
        // With only this app's launcher, the guide opens straight at the set dialog.
        assertEquals(activity.getString(R.string.cld_title), dialogTitle());
        makeDefault(addHome("com.other.home"));
        press(R.id.alert_dialog_btn_cancel);
        // Another home became the default before cancel, so the checkbox reflects that and turns
        // off.
        assertFalse(home.isChecked());

        click(activity, "home_button");
        // The other home is now the default, so this click opens the clear dialog instead.
        assertEquals(activity.getString(R.string.cld_clear_defaults), dialogTitle());
        makeDefault(ours);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the dialog after this app became the default turns the checkbox back on.
        assertTrue(home.isChecked());
    }

    /** On a Xiaomi device the settings show the hint dialogs that open system settings. */
    @Test
    public void xiaomiHintsOpenSystemSettings() {
        // With the build's manufacturer overridden, both preferences open hint dialogs instead of
        // the guide.
        ShadowBuild.setManufacturer("Xiaomi");
        PreferencesActivity activity = settings();
        click(activity, "home_button");
        // The home-button preference opens a hint dialog whose mType is 1.
        assertEquals(1, ((XiaomiHintDialog) ShadowDialog.getLatestDialog()).mType);
        press(R.id.hint_xiaomi_continue);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, started.intent.getAction());
        // Continue on that dialog opens the display settings with request code 10002.
        assertEquals(10002, started.requestCode);

        click(activity, "disable_system_locker");
        // The disable-system-locker preference opens a hint dialog whose mType is 0.
        assertEquals(0, ((XiaomiHintDialog) ShadowDialog.getLatestDialog()).mType);
        press(R.id.hint_xiaomi_continue);
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, started.intent.getAction());
        // Continue on that dialog opens the development settings with request code 10009.
        assertEquals(10009, started.requestCode);
    }

    /** The launcher chosen in the settings is saved and started after unlock. */
    @Test
    public void launcherAfterUnlockIsChosenAndUsed() throws Exception {
        addHome("com.other.home");
        addHome("com.second.home");
        PreferencesActivity activity = settings();
        click(activity, "choose_launcher_after_unlock");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser lists exactly the two added homes.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        ResolveInfo chosen = (ResolveInfo) dialog.getListView().getAdapter().getItem(1);
        shadowOf(dialog).clickOnItem(1);
        // Clicking an entry saves the class name of the item clicked.
        assertEquals(chosen.activityInfo.name, savedLauncher());

        Robolectric.buildActivity(Launcher.class).setup();
        // Launcher starts the saved home; Robolectric records that start, so the test polls for
        // it.
        StubServer.waitFor("saved launcher", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(chosen.activityInfo.name, started());
    }

    /** Home key returns to a showing lock screen; the guide's own home intent just finishes. */
    @Test
    public void launcherRedirectsToLockScreenOrFinishes() {
        settings();
        lockScreen();
        Robolectric.buildActivity(Launcher.class).setup();
        // While a lock screen is showing, Launcher starts LockerActivity.
        assertEquals(LockerActivity.class.getName(), started());

        Intent fromGuide = new Intent(app, Launcher.class).putExtra("is_from_setings", true);
        // An intent with is_from_setings finishes at once.
        assertTrue(Robolectric.buildActivity(Launcher.class, fromGuide).setup().get().isFinishing());
        // Nothing was started after the extra-marked intent.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The chooser finishes with no other launcher, saves a single one without asking, else lets the user pick. */
    @Test
    public void launcherChooserSavesOtherLauncher() throws Exception {
        // With no other home registered, Launcher finishes and saves nothing.
        assertTrue(Robolectric.buildActivity(Launcher.class).setup().get().isFinishing());
        assertNull(savedLauncher());
        ComponentName other = addHome("com.other.home");
        assertTrue(Robolectric.buildActivity(Launcher.class).setup().get().isFinishing());
        // A single other home is saved without any dialog.
        assertEquals(other.getClassName(), savedLauncher());

        // Clearing the saved choice makes the next Launcher ask again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        addHome("com.second.home");
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // Launcher stays open while the choice dialog is up.
        assertFalse(launcher.isFinishing());
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking an entry finishes Launcher once the looper has run.
        assertTrue(launcher.isFinishing());
    }

    private boolean blocksImages(int id) {
        // Each call builds a new lock screen and opens a bare News that has only an id, through
        // onItemSelected.
        LockerActivity locker = lockScreen();
        News news = new News();
        news.id = id;
        locker.onItemSelected(news);
        DetailPageView pages = locker.findViewById(R.id.news_detail_pages);
        WebView web = pages.getChildAt(0).findViewById(R.id.news_detail_content);
        // The first page's WebView turning visible marks the point at which its settings are read.
        StubServer.waitFor("detail " + id, () -> web.getVisibility() == View.VISIBLE);
        return web.getSettings().getBlockNetworkImage();
    }

    /** With Wi-Fi-only images on and no Wi-Fi (or no Wi-Fi hardware) the detail page blocks network images. */
    @Test
    public void wifiOnlyImagesBlockNetworkImagesWithoutWifi() {
        PreferencesActivity activity = settings();
        // Each click toggles the checkbox: on here, off next, then on again.
        click(activity, "wifi_download_image");
        assertTrue(blocksImages(1));
        click(activity, "wifi_download_image");
        assertFalse(blocksImages(2));
        click(activity, "wifi_download_image");
        // A null Wi-Fi NetworkInfo stands for a device with no Wi-Fi hardware.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertTrue(blocksImages(4));
        // A connected Wi-Fi NetworkInfo lets images load even with the option on.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        assertFalse(blocksImages(3));
    }
}
