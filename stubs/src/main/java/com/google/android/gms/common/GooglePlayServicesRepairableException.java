package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' exception of the same name (an ad service, not had here).
 */
public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
