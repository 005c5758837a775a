/*
 * Fills the dialog that asks the user to make this app the default home screen with its title,
 * description and the app icon. The OK and skip actions come from the anonymous subclass in
 * HomeButtonWizardManager.setDefaultLauncher.
 */
package com.taldarel.lock.launcher;

import android.content.Context;
import android.widget.ImageView;

import com.taldarel.newslock.R;

abstract class SetLauncherDialog extends AbstractDialog
{

    SetLauncherDialog(Context context)
    {
        super(context);
        // The icon is built in the constructor so mAdditionalView is ready before
        // AbstractDialog.onCreate reads it.
        ImageView imageView = new ImageView(context);
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_launcher));
        imageView.setLayoutParams(params);
        mAdditionalView = imageView;
    }

    protected String getDescription(Context context)
    {
        return context.getString(R.string.cld_description_after_clear);
    }

    protected String getOkBtnText(Context context)
    {
        return context.getString(R.string.cld_next);
    }

    protected String getSkipBtnText(Context context)
    {
        return context.getString(R.string.cld_skip);
    }

    protected String getTitle(Context context)
    {
        return context.getString(R.string.cld_title);
    }
}
