package com.drarolin.robot.sdk.base.bind;

import android.content.Context;

/**
 * A manager that binds to one of the robot's services
 */
public interface ServiceBinder {

    /**
     * Returns before the connection is made: the listener later gets onBind, or onUnbind when the
     * versions don't match. A null context or listener throws IllegalArgumentException.
     */
    boolean bindService(Context context, BindStateListener listener);

    void unbindService();

    boolean isBind();

    BindStateListener getBindStateListener();

    /**
     * Tells the app when the service is ready to use, and when it is not any more
     */
    interface BindStateListener {

        void onBind();

        void onUnbind(String reason);
    }
}
