/*
 * Posts each connectivity event to the HomeActivity's main handler, so the activity reacts on that
 * handler's thread. A capability change posts HomeActivityTask kind 22, and a lost network posts
 * kind 23.
 */
package app.ui;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import home.quiet.tv.HomeActivity;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
  public final HomeActivity activity;

  public NetworkChangeCallback(HomeActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
    activity.mainHandler.post(new HomeActivityTask(activity, 22));
  }

  @Override
  public final void onLost(Network network) {
    activity.mainHandler.post(new HomeActivityTask(activity, 23));
  }
}
