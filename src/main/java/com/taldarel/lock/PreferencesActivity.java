/*
 * Builds the settings screen from R.xml.preferences and handles clicks on four keys itself; each
 * click returns true, so it counts as handled. The home-button checkbox is always set from whether
 * our launcher is the default: on resume, after its click, and whenever the wizard or hint dialog
 * calls back through the shared HomeButtonPrefCallback. The update check asks the common service
 * for a Version and compares its code with the installed versionCode. Activity results go on to
 * HomeButtonWizardManager.
 */
package com.taldarel.lock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.renlara.commonservice.CommonServiceApi;
import com.renlara.commonservice.ErrorCode;
import com.renlara.commonservice.ServiceListener;
import com.renlara.commonservice.entity.Version;
import com.taldarel.lock.launcher.HomeButtonPrefCallback;
import com.taldarel.lock.launcher.HomeButtonWizardManager;
import com.taldarel.lock.launcher.Utility;
import com.taldarel.lock.receiver.ScreenBroadCastReciever;
import com.taldarel.lock.utils.ToastUtil;
import com.taldarel.newslock.R;

/**
 * The app's settings, opened from the launcher icon; it also registers the screen receiver.
 */
public class PreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

    private static final String KEY_HOME_BUTTON = "home_button";
    private static final String KEY_DISABLE_SYSTEM_LOCKER = "disable_system_locker";
    private static final String KEY_LAUNCHER_AFTER_UNLOCK = "choose_launcher_after_unlock";
    private static final String KEY_CHECK_UPDATE = "check_update";

    private CheckBoxPreference mHomeButtonPref;

    /**
     * Shared by the wizard and the hint dialog; the flag it receives is ignored and the checkbox
     * is read again from the system instead.
     */
    private HomeButtonPrefCallback mHomeButtonPrefCallback = new HomeButtonPrefCallback() {
        @Override
        public void updatePref(boolean flag) {
            updateHomeButtonPref();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on each creation, but register ignores later calls, so the receiver is added once
        // per process.
        ScreenBroadCastReciever.register(this);
        addPreferencesFromResource(R.xml.preferences);
        mHomeButtonPref = (CheckBoxPreference) findPreference(KEY_HOME_BUTTON);
        mHomeButtonPref.setOnPreferenceClickListener(this);
        findPreference(KEY_DISABLE_SYSTEM_LOCKER).setOnPreferenceClickListener(this);
        findPreference(KEY_LAUNCHER_AFTER_UNLOCK).setOnPreferenceClickListener(this);
        findPreference(KEY_CHECK_UPDATE).setOnPreferenceClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateHomeButtonPref();
    }

    /**
     * Checked while our launcher is the default home.
     */
    private void updateHomeButtonPref() {
        mHomeButtonPref.setChecked(Utility.isOurLauncherDefault(this));
    }

    private boolean isXiaomi() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        if (KEY_HOME_BUTTON.equals(key)) {
            // Where the manufacturer check passes, a hint dialog takes the place of the
            // home-button wizard.
            if (isXiaomi()) {
                showXiaomiHint(XiaomiHintDialog.SET_DEFAULT_DESKTOP);
            } else {
                HomeButtonWizardManager.getInstance().setHomeButtonPrefCallback(mHomeButtonPrefCallback);
                HomeButtonWizardManager.getInstance().start(this, true);
            }
            // Refreshed at once, so the checkbox shows the current default rather than the state
            // the click toggled it to.
            updateHomeButtonPref();
        } else if (KEY_DISABLE_SYSTEM_LOCKER.equals(key)) {
            // This key shows the hint dialog on every device, not only where the manufacturer
            // check passes.
            showXiaomiHint(XiaomiHintDialog.DISABLE_SYSTEM_LOCKER);
        } else if (KEY_LAUNCHER_AFTER_UNLOCK.equals(key)) {
            HomeButtonWizardManager.getInstance().setLauncherAfterUnLock(this);
        } else if (KEY_CHECK_UPDATE.equals(key)) {
            checkUpdate();
        }
        return true;
    }

    private void showXiaomiHint(int type) {
        XiaomiHintDialog dialog = new XiaomiHintDialog(this);
        dialog.setType(type);
        dialog.setHomeButtonPrefCallback(mHomeButtonPrefCallback);
        dialog.show();
    }

    /**
     * Offers the server's version when its code is above the installed one.
     */
    private void checkUpdate() {
        CommonServiceApi.getVersion(this, new ServiceListener<Version>() {
            @Override
            public void onSucceed(Context context, Version result) {
                // code is boxed, so null is ruled out before the comparison; e.g. a server code of
                // 12 against an installed 11 shows the dialog, while 11 or lower does not.
                // isFinishing keeps the dialog off an activity that is closing.
                if (result != null && result.code != null && result.code > getVersionCode() && !isFinishing()) {
                    new UpdateVersionDialog(PreferencesActivity.this, result).show();
                }
            }

            @Override
            public void onFailed(Context context, ErrorCode errorCode) {
                ToastUtil.showShortDurationToast(context, errorCode.msg);
            }

            @Override
            public void onFinished(Context context, ErrorCode errorCode) {
            }
        });
    }

    private int getVersionCode() {
        try {
            // Flags 0 asks for no extra package data; an unknown package gives 0, so any positive
            // server code counts as newer.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        HomeButtonWizardManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }
}
