/*
 * Looks up the network location once per request and forwards it, or null, to the WeatherRefresher
 * carried in an ActionWrapper. requestLocation uses the last known fix when it is fresh. Otherwise
 * it registers an update listener with a 5 second timeout on the main looper. onLocationReceived
 * accepts a result only from the listener currently registered, and cancelUpdates tears both down.
 * Before a fetch is submitted, the refresher must still be started and on the generation given by
 * the wrapper's index.
 */
package app.ui;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.action.ActionWrapper;

// Finds a recent network location and hands it to the weather refresher.
public final class LocationFinder {
  public final Context context;
  /**
   * Main-looper handler that holds the pending timeout task.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  public LocationManager locationManager;
  public LocationUpdateListener locationListener;
  public LocationTimeoutTask timeoutTask;

  public LocationFinder(Context context) {
    this.context = context;
  }

  // A location counts as fresh when it is less than 30 minutes old.
  public static boolean isFresh(Location location) {
    if (location == null) {
      return false;
    } else {
      // Age is measured on the elapsed-realtime clock in milliseconds. A fix from 10 minutes ago
      // gives 600000 and is fresh; a negative age counts as stale.
      long elapsedMillis = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000;
      return elapsedMillis >= 0 && elapsedMillis < 1800000;
    }
  }

  /**
   * Fields are nulled before removeUpdates, so repeated calls are no-ops. Runtime exceptions from
   * removeUpdates are ignored.
   */
  public final void cancelUpdates() {
    LocationTimeoutTask runnable = this.timeoutTask;

    if (runnable != null) {
      handler.removeCallbacks(runnable);
    }
    this.timeoutTask = null;
    LocationUpdateListener listener = this.locationListener;
    LocationManager lm = this.locationManager;

    this.locationListener = null;

    this.locationManager = null;
    if (listener == null || lm == null) {
      return;
    }
    try {
      lm.removeUpdates(listener);
    } catch (RuntimeException unused) {
    }
  }

  public final void onLocationReceived(LocationUpdateListener listener, ActionWrapper actionWrapper, Location loc) {
    // A callback from a cancelled or replaced listener fails this identity check and is dropped.
    if (this.locationListener == listener) {
      cancelUpdates();
      WeatherRefresher refresher = (WeatherRefresher) actionWrapper.target;
      int i = actionWrapper.index;
      String str = (String) actionWrapper.extra;
      // A stale generation or a stopped refresher means a newer refresh has superseded this one,
      // so no fetch is submitted.
      if (refresher.started && i == refresher.generation) {
        OperationTrace trace = refresher.refreshEvent;
        if (trace != null) {
          trace.setStage("FETCH");
        }
        refresher.refreshTask = refresher.executor.submit(new DispatchTask(refresher, loc, "", i, str, trace));
      }
    }
  }

  public final void requestLocation(ActionWrapper actionWrapper) {
    Location location;
    boolean found = false;
    cancelUpdates();
    try {
      int i = Build.VERSION.SDK_INT;
      Context context = this.context;
      // Without coarse location permission on API 23 and above, locationManager stays null because
      // cancelUpdates cleared it, and a null location is forwarded.
      if (i < 23 || context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == 0) {
        this.locationManager = (LocationManager) context.getSystemService("location");
      }
      LocationManager locationManager = this.locationManager;
      if (locationManager == null || !locationManager.isProviderEnabled("network")) {
        location = null;
      } else {
        location = this.locationManager.getLastKnownLocation("network");
        // found is set only after the query returns, so an exception or a disabled provider leaves
        // it false.
        found = true;
      }
    } catch (RuntimeException unused) {
      location = null;
    }
    if (found && !isFresh(location)) {
      // The last known location is stale: ask for an update, bounded by a 5 second timeout.
      LocationUpdateListener listener = new LocationUpdateListener(this, actionWrapper);
      this.locationListener = listener;
      LocationTimeoutTask timeout = new LocationTimeoutTask(this, listener, actionWrapper, 3);
      this.timeoutTask = timeout;
      this.handler.postDelayed(timeout, 5000L);
      try {
        this.locationManager.requestLocationUpdates("network", 0L, 0.0f, listener, Looper.getMainLooper());
      } catch (RuntimeException unused2) {
        // If registering fails, the result path runs at once with null, which also removes the
        // timeout.
        onLocationReceived(listener, actionWrapper, null);
      }
    } else {
      // A fresh fix, or no usable provider, skips waiting and forwards straight away.
      cancelUpdates();
      if (!found) {
        location = null;
      }
      WeatherRefresher refresher = (WeatherRefresher) actionWrapper.target;
      int generation = actionWrapper.index;
      String extra = (String) actionWrapper.extra;
      if (refresher.started && generation == refresher.generation) {
        OperationTrace trace = refresher.refreshEvent;
        if (trace != null) {
          trace.setStage("FETCH");
        }
        refresher.refreshTask = refresher.executor.submit(new DispatchTask(refresher, location, "", generation, extra, trace));
      }
    }
  }
}
