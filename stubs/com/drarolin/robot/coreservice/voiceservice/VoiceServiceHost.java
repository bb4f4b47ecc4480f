/*
 * A plain stand-in for the robot's system, the host of the voice service: under Robolectric it
 * creates a service and lets the application bind to it with the intent that the SDK binds with.
 */
package com.drarolin.robot.coreservice.voiceservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

class VoiceServiceHost {

    static <T extends Service> T install(Class<T> serviceClass) {
        T service = Robolectric.setupService(serviceClass);
        Intent intent = new Intent();
        intent.setClassName(serviceClass.getPackage().getName(), serviceClass.getName());
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        application.setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
        // as on the robot, an app's own unbindService does not call onServiceDisconnected
        application.setUnbindServiceCallsOnServiceDisconnected(false);
        return service;
    }
}
