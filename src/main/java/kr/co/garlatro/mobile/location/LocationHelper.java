/*
 * Obtains a single latitude and longitude fix and reports it, or an error code, through a
 * callback. requestLocation picks a provider from those that are enabled, checks network
 * reachability and permissions, then arms a five-second timeout and starts updates. The first fix
 * and the timeout race: whichever fires first removes the location listener and reports, and a fix
 * also cancels the pending timeout. The callback, handler and provider are kept in fields, so each
 * new request replaces those of the previous one.
 */
package kr.co.garlatro.mobile.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import kr.co.garlatro.mobile.constant.Constants.LocationError;
import kr.co.garlatro.mobile.util.NetworkUtils;

public class LocationHelper {

    public static interface LocationCallback {

        void onLocation(double latitude, double longitude);
        void onError(LocationError errorCode);
    }

    private Context context;
    private LocationManager locationManager;
    private String provider;

    private LocationCallback callback;
    private Handler handler;
    private Handler fallbackHandler;
    /**
     * Stops updates after the first fix so the callback runs once per request, and cancels the
     * timeout before reporting so a late TIMEOUT cannot follow a success.
     */
    private final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {

            locationManager.removeUpdates(this);

            handler.removeCallbacks(timeoutTask);

            if (fallbackHandler != null) {
                fallbackHandler.removeCallbacks(timeoutTask);
            }

            callback.onLocation(location.getLatitude(), location.getLongitude());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Runs 5000 ms after the request unless a fix arrives first, and unregisters the listener so
     * no fix can be delivered after the TIMEOUT error.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {

            locationManager.removeUpdates(locationListener);

            callback.onError(LocationError.TIMEOUT);
        }
    };

    public LocationHelper(Context context) {
        this.context = context;
        this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns GPS or network depending on which providers are enabled, or null when neither is
     * enabled or when both are enabled but neither location permission is granted.
     */
    private String selectProvider() {
        boolean isGps = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetwork = this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (isGps && isNetwork) {
            if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION  ) != PackageManager.PERMISSION_GRANTED)) {
                return null;
            }
            final Location gpsLocation = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            final Location networkLocation = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // With both providers enabled, GPS wins only when GPS has a last known fix and network
            // has none; both null, both present, or only network present all yield the network
            // provider.
            if (gpsLocation != null && networkLocation != null || gpsLocation == null || networkLocation != null) {
                return LocationManager.NETWORK_PROVIDER;
            }
            else {
                return LocationManager.GPS_PROVIDER;
            }
        }
        else if (isGps && !isNetwork) {
            return LocationManager.GPS_PROVIDER;
        }
        else if (!isGps && isNetwork) {
            return LocationManager.NETWORK_PROVIDER;
        }

        return null;
    }

    /**
     * Every failure path reports through the callback synchronously on the calling thread, while a
     * fix or a timeout arrives later.
     */
    public void requestLocation(LocationCallback callback) {
        this.callback = callback;

        this.provider = selectProvider();

        if (this.provider != null) {
            // Choosing the network provider without connectivity fails at once with
            // NETWORK_DISCONNECTED instead of waiting for the timeout.
            if (this.provider.equals(LocationManager.NETWORK_PROVIDER) && !NetworkUtils.isNetworkAvailable(context)) {
                this.callback.onError(LocationError.NETWORK_DISCONNECTED);
            }
            else {
                // The handler binds to the calling thread's looper, so requestLocation must be
                // called from a thread that has one, normally the main thread.
                handler = new Handler();
                handler.postDelayed(timeoutTask, 5000);

                if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION  ) != PackageManager.PERMISSION_GRANTED)) {
                    handler.removeCallbacks(timeoutTask);
                    this.callback.onError(LocationError.PROVIDER_DISABLE);
                }
                else {
                    locationManager.requestLocationUpdates(this.provider, 0, 0, locationListener);
                }
            }
        }
        else {
            this.callback.onError(LocationError.PROVIDER_DISABLE);
        }
    }
}
