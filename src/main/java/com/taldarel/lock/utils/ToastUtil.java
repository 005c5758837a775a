/*
 * Shows the given message as a short Toast built against the supplied context.
 */
package com.taldarel.lock.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void showShortDurationToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
