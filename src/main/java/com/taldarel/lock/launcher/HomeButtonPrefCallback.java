/*
 * Receives a boolean preference update; HomeButtonWizardManager calls it with true when a wizard
 * dialog is cancelled or skipped.
 */
package com.taldarel.lock.launcher;

public abstract class HomeButtonPrefCallback
{

    public HomeButtonPrefCallback()
    {
    }

    public abstract void updatePref(boolean flag);
}
