/*
 * Adapts Android location updates to a LocationFinder. Fresh fixes are forwarded with the stored
 * callback and a disabled provider is forwarded as a null location, while status and
 * provider-enabled events are ignored.
 */
package app.ui;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import app.action.ActionWrapper;

public final class LocationUpdateListener implements LocationListener {
    public final LocationFinder handler;
    public final ActionWrapper callback;

    public LocationUpdateListener(LocationFinder handler, ActionWrapper callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes that LocationFinder.isFresh rejects are dropped without any call.
        if (LocationFinder.isFresh(location)) {
            this.handler.onLocationReceived(this, this.callback, location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        ActionWrapper callback = this.callback;
        handler.onLocationReceived(this, callback, null);
    }
    
}
