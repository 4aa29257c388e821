// Stand-in for the system side of starting a service on the phone: see the class comment.
package com.lanlano.nexmusicplayer.host;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * The phone's side of Context.startService and startForegroundService: Robolectric records
 * service starts and binds in one list, so this keeps the start requests apart for Phone, which
 * delivers them to the service as the system does.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowPhoneContext extends ShadowContextImpl {

    static final Queue<Intent> startRequests = new ArrayDeque<>();

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        startRequests.add(service);
        return super.startService(service);
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent service) {
        startRequests.add(service);
        return super.startForegroundService(service);
    }
}
