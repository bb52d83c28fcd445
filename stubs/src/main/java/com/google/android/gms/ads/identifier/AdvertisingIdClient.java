package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising id client (an ad service, not had here): the
 * device gets one random id for the life of the process.
 */
public class AdvertisingIdClient {
    private static final String ID = UUID.randomUUID().toString();

    /**
     * Unlike Play services, this never throws, even when called on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) throws GooglePlayServicesRepairableException {
        return new Info(ID);
    }

    public static final class Info {
        private final String mId;

        Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
