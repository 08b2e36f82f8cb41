/*
 * Watches an AudioTrack's output routing and passes the routed device to a callback. The
 * constructor registers a listener on the current thread's looper. notifyRoutedDevice reports the
 * router's device only while that listener is still registered, and removeRoutingListener
 * unregisters it and clears the field.
 */
package app.dialog;

import android.media.AudioDeviceInfo;
import android.media.AudioRouting;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

public final class AudioRoutingMonitor {
  public final AudioTrack track;
  public final VersionIndicator routeCallback;
  public PrepareTask2 routingListener;

  public AudioRoutingMonitor(AudioTrack audioTrack, VersionIndicator routeCallback) {
    this.track = audioTrack;
    this.routeCallback = routeCallback;
    this.routingListener = new PrepareTask2(this);
    // Routing callbacks arrive on the constructing thread's looper, so the constructor must run on
    // a thread that has one.
    Handler handler = new Handler(Looper.myLooper());
    track.addOnRoutingChangedListener(routingListener, handler);
  }

  public static void notifyRoutedDevice(AudioRoutingMonitor monitor, AudioRouting router) {
    // A cleared listener means the monitor was detached, so late routing events and null devices
    // are ignored.
    if (monitor.routingListener != null) {
      AudioDeviceInfo deviceInfo = router.getRoutedDevice();
      if (deviceInfo != null) {
        monitor.routeCallback.onDeviceChanged(deviceInfo);
      }
    }
  }

  public final void removeRoutingListener() {
    PrepareTask2 listener = routingListener;
    track.removeOnRoutingChangedListener(listener);
    routingListener = null;
  }
}
