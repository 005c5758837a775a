/*
 * Home-screen activity that sits in front of the real launcher. Each time it resumes, it either
 * opens the home app picked in the wizard, returns to the lock screen if that is showing, or
 * offers a picker when no home app is stored. The chosen launcher is kept both in the static
 * DEFAULT_LAUNCHER_INTENT and in shared preferences as an intent URI, and onCreate reloads the
 * static copy from preferences. Home intents carrying IS_FROM_SETTINGS, as the wizard sends, make
 * it close at once.
 */
package com.taldarel.lock.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.taldarel.lock.LockerActivity;
import com.taldarel.lock.receiver.ScreenBroadCastReciever;

import java.net.URISyntaxException;

public class Launcher extends Activity {

    private SharedPreferences mSharedPreferences;

    /**
     * Starts as a generic home intent and is replaced by the saved explicit intent once a launcher
     * is chosen; HomeButtonWizardManager.saveResolveInfo also writes it.
     */
    static Intent DEFAULT_LAUNCHER_INTENT = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    protected static final String LAUNCHER_AFTER_UNLOCK_KEY = "launcher_after_unlock";
    static final String IS_FROM_SETTINGS = "is_from_setings";

    public Launcher()
    {
    }

    /**
     * Callers check contains(LAUNCHER_AFTER_UNLOCK_KEY) first, because the stored URI is what gets
     * parsed here.
     */
    private Intent getDefaultLauncherIntent()
            throws URISyntaxException
    {
        String uri = mSharedPreferences.getString(LAUNCHER_AFTER_UNLOCK_KEY, null);
        Intent i = Intent.parseUri(uri, 0);
        return i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    private boolean isIntentFromSettings()
    {
        boolean isFromSettings = false;
        Intent i = getIntent();
        if(i != null)
            isFromSettings = i.getBooleanExtra(IS_FROM_SETTINGS, false);
        return isFromSettings;
    }

    private void redirectToLocker() {
        // Reloads from preferences only when the static copy is null.
        if (mSharedPreferences.contains(LAUNCHER_AFTER_UNLOCK_KEY)
                && DEFAULT_LAUNCHER_INTENT == null)
            try
            {
                DEFAULT_LAUNCHER_INTENT = getDefaultLauncherIntent();
            }
            catch(URISyntaxException e)
            {
                e.printStackTrace();
            }

        if (isAfterUnlock()) {
            // Just after the screen receiver's onCreate, the launch waits 1000 ms and checks again
            // that the intent still resolves before starting it.
            if(ScreenBroadCastReciever.isAfterOnCreate())
                (new Handler()).postDelayed(new Runnable() {

                    public void run()
                    {
                        if(getPackageManager().resolveActivity(DEFAULT_LAUNCHER_INTENT, 0) != null)
                            startActivityForResult(DEFAULT_LAUNCHER_INTENT, -1);
                    }

                }
, 1000L);
            else
                startActivityForResult(DEFAULT_LAUNCHER_INTENT, -1);
        }
        else if (isIntentFromSettings())
            finish();
        else if (LockerActivity.isShowing())
            startActivity(new Intent(this, LockerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
        else
            Utility.showPreferredLauncherDialog(this);
    }

    /**
     * True only when the lock screen is not showing, this start did not come from the wizard, a
     * launcher is stored, and DEFAULT_LAUNCHER_INTENT resolves to an installed activity.
     */
    private boolean isAfterUnlock()
    {
        return !LockerActivity.isShowing() && !isIntentFromSettings() && mSharedPreferences.contains(LAUNCHER_AFTER_UNLOCK_KEY) && getPackageManager().resolveActivity(DEFAULT_LAUNCHER_INTENT, 0) != null;
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if(mSharedPreferences.contains(LAUNCHER_AFTER_UNLOCK_KEY))
        {
            try
            {
                DEFAULT_LAUNCHER_INTENT = getDefaultLauncherIntent();
            }
            catch(URISyntaxException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Home presses reuse the running instance, so the new intent is kept for the
     * isIntentFromSettings check in the following onResume.
     */
    protected void onNewIntent(Intent i)
    {
        setIntent(i);
    }

    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, not only on creation, so each return to this activity is
        // redirected again.
        redirectToLocker();
    }

	/**
	 * Starts Launcher from any context when our component is enabled and no home default is set,
	 * or when ours is the default. Any exception, such as NameNotFoundException from
	 * getActivityInfo, is swallowed.
	 */
	public static void tryJump(Context context) {
		try {
			ActivityInfo activityInfo = context.getPackageManager()
					.getActivityInfo(HomeButtonWizardManager.getInstance().getStartComponentName(context), 0);
			boolean startLauncherEnable = activityInfo.enabled;
			if ((startLauncherEnable && !Utility.isLauncherSet(context))
					|| Utility.isOurLauncherDefault(context)) {
				final Intent mainIntent = new Intent(context, Launcher.class);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(mainIntent);
			}
		} catch (final Exception e) {

		}
	}
}
