package com.torlelin.android.peggyai.Java.Class.Utility;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;

/**
 * Keeps the latest fix from the fused location client. Updates start as soon as it is built, so
 * a fix may already be there before connect() is ever called.
 */
public class GoogleLocationManager {

    private final FusedLocationProviderClient fusedLocationClient;
    private final LocationCallback locationCallback;
    /**
     * Both the update callback and the last-location listener write this field on the main thread.
     */
    private Location googleLocation;

    public GoogleLocationManager(Activity activity) {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null && locationResult.getLastLocation() != null) {
                    googleLocation = locationResult.getLastLocation();
                }
            }
        };
        connect();
    }

    public void connect() {
        LocationRequest locationRequest = LocationRequest.create();
        // Asks for a fix every 10 seconds, but accepts fixes as often as every 5 seconds.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        try {
            fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // A newer fix from the updates is not replaced by an older last location.
                    if (location != null && googleLocation == null) {
                        googleLocation = location;
                    }
                }
            });
            // Registering the same callback again replaces its earlier request rather than adding
            // a second one.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        } catch (SecurityException e) {
            // Without the location permission there is no fix until connect() runs again.
            PeggyAILog.debug("connect()", e);
        }
    }

    public void disconnect() {
        // Stops the updates. The last fix stays readable through the getters afterwards.
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Null until a fix has arrived.
     */
    public Location getGoogleLocation() {
        return googleLocation;
    }

    public double getLatitude() {
        // Throws when no fix has arrived yet, so check getGoogleLocation() for null first. The
        // same holds for getLongitude().
        return googleLocation.getLatitude();
    }

    public double getLongitude() {
        return googleLocation.getLongitude();
    }

    public static boolean locationServicesEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS provider or the network provider being on counts as enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
