/*
 * Builds a full-width dialog with no title bar from the hb_dialog layout. Subclass hooks supply
 * the title, the HTML description, both button labels and the action behind each button.
 * Subclasses set mAdditionalView in their constructor, before show() triggers onCreate, so the
 * view can be placed in the extra container. Both buttons run their hook and then dismiss the
 * dialog.
 */
package com.taldarel.lock.launcher;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.newslock.R;

abstract class AbstractDialog extends Dialog
{

    /**
     * Optional extra content added to the alert_dialog_additional_view container. It is read only
     * in onCreate, so it must be assigned before the dialog is first shown.
     */
    protected View mAdditionalView;

    AbstractDialog(Context context)
    {
        super(context);
    }

    protected abstract String getDescription(Context context);

    protected String getOkBtnText(Context context)
    {
        return context.getString(R.string.cld_next);
    }

    /**
     * Runs when OK is tapped, before dismiss(). It receives getOwnerActivity() rather than the
     * dialog context; the overrides in HomeButtonWizardManager ignore the argument and use the
     * activity they captured.
     */
    protected abstract void getOkAction(Context context);

    /**
     * Default skip behaviour. The skip click handler calls dismiss() again after this hook,
     * whatever an override does.
     */
    protected void getSkipAction(Context context)
    {
        dismiss();
    }

    protected String getSkipBtnText(Context context)
    {
        return context.getString(R.string.cld_skip);
    }

    protected abstract String getTitle(Context context);

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features can't be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hb_dialog);
        final Context context = getContext();
        setCancelable(true);
        // The back key cancels the dialog and fires any OnCancelListener, but a touch outside the
        // dialog does not.
        setCanceledOnTouchOutside(false);

        if(mAdditionalView != null)
        {
            LinearLayout layout = (LinearLayout) findViewById(R.id.alert_dialog_additional_view);
            layout.addView(mAdditionalView);
        }

        TextView titleView = (TextView) findViewById(R.id.alert_dialog_title);
        TextView descriptionView = (TextView) findViewById(R.id.alert_dialog_description);
        Button skipBtn = (Button) findViewById(R.id.alert_dialog_btn_cancel);
        Button okBtn = (Button) findViewById(R.id.alert_dialog_btn_ok);
        titleView.setText(getTitle(context));
        // The description is parsed as HTML, so its string resources may carry simple markup.
        descriptionView.setText(Html.fromHtml(getDescription(context)));
        skipBtn.setText(getSkipBtnText(context));
        okBtn.setText(getOkBtnText(context));
        okBtn.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View view)
            {
                getOkAction(getOwnerActivity());
                dismiss();
            }

            
        });
        skipBtn.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View view)
            {
                getSkipAction(context);
                dismiss();
            }

            
        });
        // Stretches the window to full width after the content is set; FILL_PARENT is the older
        // name for MATCH_PARENT.
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = android.view.WindowManager.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(lp);
    }
}
