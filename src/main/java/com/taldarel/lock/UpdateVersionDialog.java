/*
 * Shows a title-less dialog that announces a newer app version and lets the user start its
 * download or close the dialog. The Version constructor builds the message text and stores the
 * download URL before the dialog is shown. onCreate then puts that text into the layout and wires
 * the confirm button to UpdateManager.downloadNewVersion with the stored URL.
 */
package com.taldarel.lock;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.renlara.commonservice.entity.Version;
import com.taldarel.lock.utils.UpdateManager;
import com.taldarel.newslock.R;

public class UpdateVersionDialog extends Dialog {

    private StringBuffer mNewVersionMessage;
    private String mDownloadUrl;

    public UpdateVersionDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public UpdateVersionDialog(Context context, int theme) {
        super(context, theme);
    }

    public UpdateVersionDialog(Context context) {
        super(context);
    }

    public UpdateVersionDialog(Context context, Version result) {
        super(context);
        initDownloadInfo(result);
    }

    /**
     * Only the Version constructor calls this, so only dialogs built that way have a message and a
     * URL when onCreate reads them.
     */
    private void initDownloadInfo(Version result) {
        mNewVersionMessage = new StringBuffer();
        // The message is the success_getversion string followed by code, name and description,
        // each separated by one space. An empty or null name or description adds nothing, so code
        // 12 with no name and description "Fixes" ends in "12  Fixes", with two spaces.
        mNewVersionMessage.append(getContext().getString(R.string.success_getversion))
                .append(result.code).append(" ")
                .append(TextUtils.isEmpty(result.name) ? "" : result.name).append(" ")
                .append(TextUtils.isEmpty(result.desc) ? "" : result.desc);
        mDownloadUrl = result.downloadUrl;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because setContentView fixes the window's features
        // and this call would then throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.update_new_version_dialog);
        ((TextView)findViewById(R.id.message_new_version)).setText(mNewVersionMessage);
        findViewById(R.id.update_new_version_confirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UpdateManager.downloadNewVersion(getContext(), mDownloadUrl);
                dismiss();
            }
        });
        findViewById(R.id.update_new_version_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
