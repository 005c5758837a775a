package com.taldarel.lock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.renlara.library.util.NetworkUtil;
import com.taldarel.lock.LockerActivity;
import com.taldarel.lock.utils.ObserverManager;

/**
 * Screen off starts the lock screen; screen on and a connection coming back notify their
 * observers. The platform sends screen broadcasts only to receivers registered at run time.
 */
public class ScreenBroadCastReciever extends BroadcastReceiver {

    private static ScreenBroadCastReciever sReceiver;
    private static boolean sAfterOnCreate;

    public ScreenBroadCastReciever() {
        sAfterOnCreate = true;
    }

    /**
     * True from the receiver's creation until it receives its first broadcast.
     */
    public static boolean isAfterOnCreate() {
        return sAfterOnCreate;
    }

    /**
     * Registers one receiver on the application context; later calls do nothing.
     */
    public static synchronized void register(Context context) {
        if (sReceiver == null) {
            sReceiver = new ScreenBroadCastReciever();
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.getApplicationContext().registerReceiver(sReceiver, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        sAfterOnCreate = false;
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            context.startActivity(new Intent(context, LockerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            ObserverManager.notifyScreenOn();
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) && NetworkUtil.isNetworkConnected(context)) {
            ObserverManager.notifyNetworkConnected();
        }
    }
}
