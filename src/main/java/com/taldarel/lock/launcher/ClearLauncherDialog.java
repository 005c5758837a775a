/*
 * Supplies the texts and a centred app-icon image for the dialog that asks the user to clear the
 * current default home app. The OK and skip actions come from the anonymous subclass in
 * HomeButtonWizardManager.clearDefaultLauncher. The flag passed in only chooses which description
 * string is shown.
 */
package com.taldarel.lock.launcher;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.taldarel.newslock.R;

abstract class ClearLauncherDialog extends AbstractDialog
{

    /**
     * True when a set-launcher step follows the clearing; chooses between cld_description and
     * cld_description_disabled.
     */
    private boolean mClearLauncherAndSet;

    ClearLauncherDialog(Context context, boolean clearLauncherAndSet)
    {
        super(context);
        mClearLauncherAndSet = clearLauncherAndSet;
        // Assigned in the constructor so it is in place before AbstractDialog.onCreate reads it.
        mAdditionalView = createImageView(context);
    }

    private View createImageView(Context context)
    {
        ImageView imageView = new ImageView(context);
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        // Centred inside the LinearLayout container, unlike the image in SetLauncherDialog, which
        // has no gravity set.
        params.gravity = Gravity.CENTER;
        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_launcher));
        imageView.setLayoutParams(params);
        return imageView;
    }

    protected String getDescription(Context context)
    {
        return context.getString(mClearLauncherAndSet ? R.string.cld_description : R.string.cld_description_disabled);
    }

    /**
     * Returns the same string as the AbstractDialog default, as does the skip label below.
     */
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
        return context.getString(R.string.cld_clear_defaults);
    }
}
