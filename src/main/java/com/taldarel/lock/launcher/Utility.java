/*
 * Static helpers that ask the package manager about home-screen activities: listing them, finding
 * the default one's package and comparing it with this app. They also hold a cached device-list
 * check and the picker Launcher shows when no redirect applies. The device and start-launcher
 * answers are cached in static fields for the life of the process.
 */
package com.taldarel.lock.launcher;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import com.taldarel.newslock.R;

import java.util.List;

public class Utility
{

    /**
     * Each value is paired with an Init flag that records whether it has been computed yet.
     */
    private static boolean isDeviceInBlackList;
    private static boolean isDeviceInBlackListInit;
    private static boolean isStartLauncherEnabled;
    private static boolean isStartLauncherEnabledInit;
    private static final String PREFERED_LAUNCHER_NAME = "prefered_launcher_name";
    private static final String PREFERED_LAUNCHER_PKG = "prefered_launcher_pkg";
    /**
     * While true, isDeviceInBlackList returns true without reading the black_list array, so
     * isStartLauncherEnabled is true as well.
     */
    private static boolean TEST_LAUNCHER_MODE = true;

    static 
    {
        isDeviceInBlackList = false;
        isDeviceInBlackListInit = false;
        isStartLauncherEnabled = false;
        isStartLauncherEnabledInit = false;
    }

    /**
     * MATCH_DEFAULT_ONLY keeps only activities that accept the default category, as home
     * resolution does.
     */
    static List getAvailableLaunchers(Context context)
    {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        return pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    /**
     * With several home apps and none set as default, resolveActivity returns the system chooser
     * rather than null, so the package returned is not any launcher's own.
     */
    static String getDefaultLauncher(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo != null ? resolveInfo.activityInfo.packageName : null;
    }

    /**
     * Returns an explicit home intent built from the saved package and class names, or null unless
     * the saved package name has at least two characters.
     */
    private static Intent getSavedLauncherIntent(Context context)
    {
        android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String name = sp.getString(PREFERED_LAUNCHER_NAME, "");
        String pkg = sp.getString(PREFERED_LAUNCHER_PKG, "");
        Intent intent = null;
        if(pkg.length() > 1)
            intent = makeLaunchIntentFromString(pkg, name);
        return intent;
    }

    /**
     * Outside test mode, compares Build.MODEL case-insensitively with each entry of the black_list
     * array and caches the first answer.
     */
    private static boolean isDeviceInBlackList(Context context)
    {
        boolean ret;
        if(TEST_LAUNCHER_MODE)
        {
            ret = true;
        } else
        {
            if(isDeviceInBlackListInit)
                return isDeviceInBlackList;
            String blackList[] = context.getResources().getStringArray(R.array.black_list);
            int count = blackList.length;
            int index = 0;
            // Loops until a match returns early or the index reaches the array length.
            do
            {
                if(index >= count)
                    break;
                String black = blackList[index];
                if(Build.MODEL.equalsIgnoreCase(black))
                {
                    isDeviceInBlackListInit = true;
                    isDeviceInBlackList = true;
                    return true;
                }
                index++;
            } while(true);
            isDeviceInBlackListInit = true;
            return isDeviceInBlackList = false;
        }
        return ret;
    }

    /**
     * Treats the default package as set only if it is longer than three characters and has a dot
     * after its first character. Example: "android" fails because it has no dot, while
     * com.example.home passes.
     */
    public static boolean isLauncherSet(Context context)
    {
        boolean ret = false;
        String pkg;
        pkg = getDefaultLauncher(context);
        if(pkg != null && pkg.length() > 3 && pkg.indexOf('.') > 0)
            ret = true;
        return ret;
    }

    /**
     * Compares package names only, ignoring case.
     */
    public static boolean isOurLauncherDefault(Context context)
    {
        String defaultLauncherPkg = getDefaultLauncher(context);
        String ourPkg = context.getPackageName();
        return defaultLauncherPkg.equalsIgnoreCase(ourPkg);
    }

    /**
     * The first computed value is kept for the rest of the process.
     */
    public static boolean isStartLauncherEnabled(Context context)
    {
        if(isStartLauncherEnabledInit)
            return isStartLauncherEnabled;
        else
            isStartLauncherEnabled = isDeviceInBlackList(context);
        isStartLauncherEnabledInit = true;
        return isStartLauncherEnabled;
    }

    private static Intent makeLaunchIntentFromString(String pkg, String className)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setComponent(new ComponentName(pkg, className));
        return intent;
    }

    /**
     * Called by Launcher when no redirect applies. With two or more other home apps it shows the
     * choice dialog and finishes Launcher once that dialog is dismissed.
     */
    static void showPreferredLauncherDialog(final Launcher activity)
    {
        final List<ResolveInfo> apps = HomeButtonWizardManager.getInstance().getOtherLaunchers(activity, activity.getPackageManager());
        if(apps.size() > 1)
        {
            AlertDialog dialog = HomeButtonWizardManager.getInstance().getLauncherAfterUnLockDialog(activity);
            if(dialog != null)
            {
                // The dialog can't be cancelled, so it is only dismissed after a row is tapped.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    public void onDismiss(DialogInterface dialog)
                    {
                        activity.finish();
                    }

                    
                });
                dialog.show();
            }
        } else
        {
            // With a single other launcher, it is saved without asking; with none, nothing is.
            if(!apps.isEmpty())
                HomeButtonWizardManager.getInstance().saveResolveInfo(apps.get(0), activity);
            activity.finish();
        }
    }
}
