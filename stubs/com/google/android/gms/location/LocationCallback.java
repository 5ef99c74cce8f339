// Stand-in for Google Play services location: the callback that FusedLocationProviderClient
// calls with each fix Android's LocationManager (GPS provider) gives. Only the members the app
// calls are here.
package com.google.android.gms.location;

public abstract class LocationCallback {

    /**
     * Abstract here; the library's version has an empty default body.
     */
    public abstract void onLocationResult(LocationResult locationResult);
}
