package app.dialog;

import android.media.AudioRouting;

/** The AudioTrack routing listener of an AudioRoutingMonitor: passes each change to the monitor. */
public final class PrepareTask2 implements AudioRouting.OnRoutingChangedListener {
    public final AudioRoutingMonitor monitor;

    public PrepareTask2(AudioRoutingMonitor monitor) {
        this.monitor = monitor;
    }

    @Override public void onRoutingChanged(AudioRouting router) {
        AudioRoutingMonitor.notifyRoutedDevice(monitor, router);
    }
}
