// Stand-in for Google Cloud Messaging push registration: hands out a local registration token.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private String token;

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (token == null) {
            token = "local-" + UUID.randomUUID();
        }
        return token;
    }
}
