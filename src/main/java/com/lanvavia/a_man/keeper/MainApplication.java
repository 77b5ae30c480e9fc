package com.lanvavia.a_man.keeper;

import android.app.Application;

import com.lanvavia.a_man.keeper.helpers.ConnectivityReceiver;

/**
 * The app's Application. It keeps the running instance for code that has no context of its own,
 * and holds the listener that ConnectivityReceiver tells about connection changes.
 */
public class MainApplication extends Application {

    private static MainApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized MainApplication getInstance() {
        return mInstance;
    }

    /**
     * Only one listener is held; a later call replaces the earlier one.
     */
    public void setConnectivityListener(ConnectivityReceiver.ConnectivityReceiverListener listener) {
        ConnectivityReceiver.connectivityReceiverListener = listener;
    }
}
