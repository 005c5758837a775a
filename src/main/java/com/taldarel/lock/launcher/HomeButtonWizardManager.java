/*
 * Drives a wizard that makes this app's Launcher activity the default home screen and then records
 * which other home app to open after unlocking. A single shared instance holds the current dialog,
 * the home intent and the default launcher package seen before clearing, so start and
 * onActivityResult must be called on that same instance, in that order. Each step shows a dialog
 * whose OK action opens system settings or the home chooser with a request code. The host activity
 * must pass its results to onActivityResult, which picks the next step from whichever home app is
 * default at that moment.
 */
package com.taldarel.lock.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldarel.newslock.R;

import java.util.List;

public class HomeButtonWizardManager
{

    /**
     * Adapts a list of home-activity ResolveInfo entries to hbw__row rows, each showing a label
     * and an icon; a null list gives an empty adapter.
     */
    private static class LauncherAdapter extends BaseAdapter
    {

        private void bindView(int position, View row)
        {
            ResolveInfo info = getItem(position);
            TextView label = (TextView) row.findViewById(R.id.hbw__label);
            label.setText(info.loadLabel(pm));
            ImageView icon = (ImageView) row.findViewById(R.id.hbw__icon);
            icon.setImageDrawable(info.loadIcon(pm));
        }

        private View newView(ViewGroup parent)
        {
            return LayoutInflater.from(parent.getContext()).inflate(R.layout.hbw__row, parent, false);
        }

        public int getCount()
        {
            return list != null ? list.size() : 0;
        }

        public ResolveInfo getItem(int position)
        {
            // The list is a raw List, which is why the cast is needed.
            return list != null ? (ResolveInfo) list.get(position) : null;
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycles rows. bindView resets both the label and the icon, so a reused row keeps
            // nothing from its previous position.
            if(convertView == null)
                convertView = newView(parent);
            bindView(position, convertView);
            return convertView;
        }

        private PackageManager pm;
        private List list;

        public LauncherAdapter(PackageManager pm, List list)
        {
            this.pm = pm;
            this.list = list;
        }
    }


    /**
     * Step codes handled by the private start(Activity, int, boolean); any other value is ignored.
     */
    private static final int CLEAR_DEFAULT_LAUNCHER_WIZARD = 1;
    private static final int GENERAL_GUIDE_WIZARD = 3;
    private static HomeButtonWizardManager instance = new HomeButtonWizardManager();
    private static final int SET_DEFAULT_LAUNCHER_WIZARD = 0;
    private static final int SET_LAUNCHER_AFTER_UNLOCK_WIZARD = 2;
    /**
     * Used as the cancel listener of both wizard dialogs and called directly by their skip
     * actions, so a skip and a back-key cancel both report true to the callback.
     */
    private DialogInterface.OnCancelListener mCancelListener;
    private Dialog mCurrentDialog;
    /**
     * Package of the default home app, recorded when OK is pressed in the clear dialog.
     * onActivityResult compares it with the current default to tell whether the user really
     * cleared it.
     */
    private String mDefaultLauncherName;
    private Intent mHomeIntent;
    private HomeButtonPrefCallback mHomeButtonPrefCallback;

    private HomeButtonWizardManager()
    {
        mCancelListener = new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog)
            {
                if(mHomeButtonPrefCallback != null)
                    mHomeButtonPrefCallback.updatePref(true);
            }

            
        };
        mHomeIntent = (new Intent(Intent.ACTION_MAIN)).addCategory(Intent.CATEGORY_HOME);
        // Launcher finishes right away on home intents carrying this extra.
        mHomeIntent.putExtra(Launcher.IS_FROM_SETTINGS, true);
    }

    public static HomeButtonWizardManager getInstance()
    {
        return instance;
    }

    /**
     * Only re-enters the dispatcher with a concrete step chosen by the general guide.
     */
    private void handleGeneralGuideWizard(Activity activity, int category, boolean setAfterClear)
    {
        start(activity, category, setAfterClear);
    }

    /**
     * Shows the set-launcher dialog. Its OK action opens the home intent so the system can offer a
     * choice, and the result arrives in onActivityResult under hbw__set_launcher_after_unlock_id.
     */
    private void setDefaultLauncher(final Activity activity)
    {
        mCurrentDialog = new SetLauncherDialog(activity) {

            protected void getOkAction(Context context)
            {
                PackageManager pm = activity.getPackageManager();
                // Disables and then re-enables our home component before firing the home intent.
                pm.setComponentEnabledSetting(getStartComponentName(activity), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(getStartComponentName(activity), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                activity.startActivityForResult(mHomeIntent, R.id.hbw__set_launcher_after_unlock_id);
            }

            protected void getSkipAction(Context context)
            {
                // Skipping reports to the callback through the shared cancel listener;
                // AbstractDialog dismisses the dialog afterwards.
                mCancelListener.onCancel(this);
            }
        };
        mCurrentDialog.setOnCancelListener(mCancelListener);
        mCurrentDialog.show();
    }

    /**
     * Shows the clear dialog. OK records the current default home package and opens its
     * app-details screen so the user can clear its defaults there.
     */
    private void clearDefaultLauncher(final Activity activity, final boolean setAfterClear)
    {
        mCurrentDialog = new ClearLauncherDialog(activity, setAfterClear) {

            protected void getOkAction(Context context)
            {
                mDefaultLauncherName = Utility.getDefaultLauncher(activity);
                // Request code 0 has no case in onActivityResult, so when setAfterClear is false
                // the wizard ends after the settings screen.
                int requestCode = setAfterClear ? R.id.hbw__set_launcher_after_clear : 0;
                showInstalledAppDetails(activity, mDefaultLauncherName, requestCode);
            }

            protected void getSkipAction(Context context)
            {
                mCancelListener.onCancel(this);
            }
        };
        mCurrentDialog.setCancelable(true);
        mCurrentDialog.setOnCancelListener(mCancelListener);
        mCurrentDialog.show();
    }

    /**
     * Opens the system app-details page for packageName. API 9 and later use the public settings
     * action with a package: URI. Older releases target the settings InstalledAppDetails activity
     * directly and pass the package under the extra key pkg on API 8, or
     * com.android.settings.ApplicationPkgName before that.
     */
    private void showInstalledAppDetails(Activity activity, String packageName, int requestCode)
    {
        Intent intent = new Intent();
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        if(sdkVersion >= android.os.Build.VERSION_CODES.GINGERBREAD)
        {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", packageName, null));
        } else
        {
            String pkgName = "com.android.settings.ApplicationPkgName";
            if(sdkVersion == android.os.Build.VERSION_CODES.FROYO)
                pkgName = "pkg";
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(pkgName, packageName);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public ComponentName getStartComponentName(Context context)
    {
        // Built from the application context, so the result is the same whichever context is
        // passed.
        return new ComponentName(context.getApplicationContext(), Launcher.class);
    }

    List<ResolveInfo> getOtherLaunchers(Activity activity, PackageManager pm)
    {
        // Passing our component as the caller keeps it out of the results, as
        // queryIntentActivityOptions documents, which leaves only other home activities.
        return pm.queryIntentActivityOptions(getStartComponentName(activity), null, mHomeIntent, 0);
    }

    /**
     * Builds a single-choice list of the other launchers with the first row pre-checked. Only
     * tapping a row saves that launcher and dismisses the dialog; the pre-check saves nothing.
     */
    AlertDialog getLauncherAfterUnLockDialog(final Activity activity)
    {
        final PackageManager pm = activity.getPackageManager();
        final List<ResolveInfo> apps = getOtherLaunchers(activity, pm);
        LauncherAdapter adapter = new LauncherAdapter(pm, apps);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which)
            {
                // apps is the same list the adapter shows, so which maps directly to the tapped
                // row.
                if(apps != null && apps.get(which) != null)
                {
                    ResolveInfo info = apps.get(which);
                    saveResolveInfo(info, activity);
                    dialog.dismiss();
                }
            }
        }
).setTitle("选择默认的启动器");
        return builder.create();
    }


    /**
     * Turns the chosen activity into an explicit home intent. It is set as
     * Launcher.DEFAULT_LAUNCHER_INTENT for the running process and stored in URI form under
     * LAUNCHER_AFTER_UNLOCK_KEY so Launcher can rebuild it in a new process. commit() writes
     * synchronously.
     */
    void saveResolveInfo(ResolveInfo info, Context activity)
    {
        ActivityInfo activityInfo = info.activityInfo;
        ComponentName cn = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.setComponent(cn);
        Launcher.DEFAULT_LAUNCHER_INTENT = intent;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putString(Launcher.LAUNCHER_AFTER_UNLOCK_KEY, intent.toUri(0));
        editor.commit();
    }

    public void setHomeButtonPrefCallback(HomeButtonPrefCallback homeButtonPrefCallback)
    {
        mHomeButtonPrefCallback = homeButtonPrefCallback;
    }

    public void setLauncherAfterUnLock(Activity activity)
    {
        getLauncherAfterUnLockDialog(activity).show();
    }

    /**
     * Dispatches a step code; the flag only matters for the clear step. The general guide becomes
     * the clear step when some home app is set as default and more than one is installed,
     * otherwise the set step. Example: two home apps installed with one of them default, so the
     * clear step runs.
     */
    private void start(Activity activity, int category, boolean clearSetAfter)
    {
        switch(category)
        {
        default:
            break;

        case SET_DEFAULT_LAUNCHER_WIZARD:
            setDefaultLauncher(activity);
            break;

        case CLEAR_DEFAULT_LAUNCHER_WIZARD:
            clearDefaultLauncher(activity, clearSetAfter);
            break;

        case SET_LAUNCHER_AFTER_UNLOCK_WIZARD:
            setLauncherAfterUnLock(activity);
            break;

        case GENERAL_GUIDE_WIZARD:
            if(Utility.isLauncherSet(activity) && Utility.getAvailableLaunchers(activity).size() != 1)
                handleGeneralGuideWizard(activity, CLEAR_DEFAULT_LAUNCHER_WIZARD, clearSetAfter);
            else
                handleGeneralGuideWizard(activity, SET_DEFAULT_LAUNCHER_WIZARD, clearSetAfter);
            break;
        }
    }

    /**
     * true runs the general guide; false shows only the clear dialog, with no set step
     * afterwards.
     */
    public void start(Activity activity, boolean setAfterClean)
    {
        start(activity, setAfterClean ? GENERAL_GUIDE_WIZARD : CLEAR_DEFAULT_LAUNCHER_WIZARD, setAfterClean);
    }

    /**
     * resultCode and data are not read. The next step depends only on which home app is default
     * when this runs.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
        // Back from the app-details page. If ours is now default, the user chooses the
        // after-unlock launcher. If the same app is still default, the clear step repeats with a
        // set step to follow. Otherwise the defaults were cleared and the set step runs.
        case R.id.hbw__set_launcher_after_clear: 
            if(Utility.isOurLauncherDefault(activity))
            {
                start(activity, SET_LAUNCHER_AFTER_UNLOCK_WIZARD, false);
            } else
            {
                String currentDefaultName = Utility.getDefaultLauncher(activity);
                if(mDefaultLauncherName.equalsIgnoreCase(currentDefaultName))
                    start(activity, CLEAR_DEFAULT_LAUNCHER_WIZARD, true);
                else
                    start(activity, SET_DEFAULT_LAUNCHER_WIZARD, false);
            }
            break;

        // Back from the home chooser. If ours is default, the after-unlock choice follows. With no
        // default, or only one home app, the set dialog shows again. Any other default ends the
        // wizard.
        case R.id.hbw__set_launcher_after_unlock_id: 
            if(Utility.isOurLauncherDefault(activity))
                start(activity, SET_LAUNCHER_AFTER_UNLOCK_WIZARD, false);
            else
            if(!Utility.isLauncherSet(activity) || Utility.getAvailableLaunchers(activity).size() == 1)
                start(activity, SET_DEFAULT_LAUNCHER_WIZARD, false);
            break;
        }
    }
}
