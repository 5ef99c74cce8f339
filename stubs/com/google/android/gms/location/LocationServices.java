// Stand-in for Google Play services location: hands location requests on to Android's
// LocationManager (GPS provider). Only the members the app calls are here.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
