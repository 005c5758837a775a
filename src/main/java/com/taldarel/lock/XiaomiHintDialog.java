/*
 * Shows a title-less, two-mode hint dialog whose continue button opens a system settings screen
 * for a result through the owning PreferencesActivity. The mode in mType picks the title, the step
 * text, the settings action and the request code. In desktop mode the step text also depends on
 * Utility.isOurLauncherDefault. setType must be called before the dialog is first shown, because
 * onCreate reads mType only once. The callback is read only when a cancel happens.
 */
package com.taldarel.lock;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.taldarel.lock.launcher.HomeButtonPrefCallback;
import com.taldarel.lock.launcher.Utility;
import com.taldarel.newslock.R;

public class XiaomiHintDialog extends Dialog {
    /**
     * These request codes go to startActivityForResult, so the activity's onActivityResult can
     * tell which settings screen has returned.
     */
    private static final int SET_DEFAULT_DESKTOP_REQUEST = 10002;
    private static final int DISABLE_SYSTEM_LOCKER_REQUEST = 10009;
    /**
     * These are the mode values for mType. 0 is also the field's default, so a dialog never given
     * setType behaves as DISABLE_SYSTEM_LOCKER.
     */
    static final int DISABLE_SYSTEM_LOCKER = 0;
    static final int SET_DEFAULT_DESKTOP = 1;
    private HomeButtonPrefCallback mHomeButtonPrefCallback;
    public int mType;

    public void setType(int type) {
        mType = type;
    }

    public void setHomeButtonPrefCallback(
            HomeButtonPrefCallback homeButtonPrefCallback) {
        mHomeButtonPrefCallback = homeButtonPrefCallback;
    }

    public XiaomiHintDialog(Context context, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private PreferencesActivity activity;

    public XiaomiHintDialog(Context context, int theme) {
        super(context, theme);
    }

    public XiaomiHintDialog(Context context) {
        super(context);
        // The context must be a PreferencesActivity, or this cast throws ClassCastException. Only
        // this constructor sets activity, which the continue button needs.
        activity = (PreferencesActivity) context;
    }

    /**
     * Passes true to the callback only when the dialog is cancelled, for example by the back key.
     * A button's dismiss() does not fire onCancel.
     */
    private DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (mHomeButtonPrefCallback != null) {
                mHomeButtonPrefCallback.updatePref(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.xiaomi_disable_locker_layout);
        // Only the exact value SET_DEFAULT_DESKTOP installs the cancel listener, while the choices
        // below treat every value other than 0 as desktop mode. For example, mType 5 gets the
        // desktop text and display settings but no cancel callback.
        if (mType == SET_DEFAULT_DESKTOP) {
            setOnCancelListener(mCancelListener);
        }
        int title = mType == DISABLE_SYSTEM_LOCKER ? R.string.hint_disable_default_locker_title
                : R.string.hbw__general_guide_first_item_title;
        int description;
        if (mType == DISABLE_SYSTEM_LOCKER) {
            description = R.string.hint_disable_default_locker_step;
        } else {
            if (Utility.isOurLauncherDefault(getContext())) {
                description = R.string.hint_clear_our_default_desktop_step;
            } else {
                description = R.string.hint_set_default_desktop_step;
            }
        }
        final int requestCode = mType == DISABLE_SYSTEM_LOCKER ? DISABLE_SYSTEM_LOCKER_REQUEST
                : SET_DEFAULT_DESKTOP_REQUEST;
        final Intent intent = new Intent(
                mType == DISABLE_SYSTEM_LOCKER ? Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS
                        : Settings.ACTION_DISPLAY_SETTINGS);
        ((TextView) findViewById(R.id.hint_xiaomi_title)).setText(Html.fromHtml(getContext().getString(title)));
        ((TextView) findViewById(R.id.hint_xiaomi_step_description))
                .setText(Html.fromHtml(getContext().getString(description)));
        findViewById(R.id.hint_xiaomi_continue).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The intent is started from the activity rather than the dialog's
                        // context, so the result reaches that activity's onActivityResult with
                        // requestCode. The dismiss that follows does not fire the cancel listener.
                        activity.startActivityForResult(intent,
                                requestCode);
                        dismiss();
                    }
                });
    }
}
