/*
 * Asks Google Cloud Messaging for a registration id under a fixed sender id and saves the id in
 * UserDataPreferences.
 */
package com.rallelin.ceuteh;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.rallelin.ceuteh.Util.UserDataPreferences;

import java.io.IOException;

/** Registers the device for push notifications and keeps the registration id. */
public class GCMIntentService {

    private static final String SENDER_ID = "1344";
    private final Context context;

    public GCMIntentService(Context context) {
        this.context = context;
    }

    /**
     * register makes a blocking network call, so it has to run off the main thread. An IOException
     * is only printed and leaves the stored id unchanged.
     */
    public void register() {
        try {
            UserDataPreferences.setGcmRegistrationId(context, GoogleCloudMessaging.getInstance(context).register(SENDER_ID));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
