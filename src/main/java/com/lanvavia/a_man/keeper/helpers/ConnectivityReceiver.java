/*
 * Reports whether the device has a network that is connected or connecting. It does this in two
 * ways: each connectivity broadcast is pushed to the static listener, and isConnected() answers
 * when called. Both run the same check. The broadcast path uses the receiver's context, and
 * isConnected() uses the application from MainApplication.getInstance().
 */
package com.lanvavia.a_man.keeper.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvavia.a_man.keeper.MainApplication;

/**
 * Registered in the manifest for connectivity changes. Each change is passed to the listener that
 * MainApplication.setConnectivityListener stored, if any.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * The field is static, so one listener serves every receiver instance the system creates.
     * While it is null, broadcasts are read and then dropped.
     */
    public static ConnectivityReceiverListener connectivityReceiverListener;

    public ConnectivityReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and that counts as
        // disconnected. A network that is still connecting already counts as connected.
        boolean isConnected = activeNetwork != null
                && activeNetwork.isConnectedOrConnecting();

        if (connectivityReceiverListener != null) {
            connectivityReceiverListener.onNetworkConnectionChanged(isConnected);
        }
    }

    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) MainApplication.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null
                && activeNetwork.isConnectedOrConnecting();
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
