/*
 * Plain stand-in for the advertising-id client of Google Play services. The advertising-id service
 * lives in the Google Play services app, which no machine here has. Every call gives an Info whose
 * id is a random UUID made once per process.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static final String PROCESS_ID = UUID.randomUUID().toString();

    /**
     * Ignores context and never throws, unlike Play services.
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        return new Info(PROCESS_ID);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
