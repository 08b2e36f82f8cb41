/*
 * Registers a DisplayInfoCallback for the monitor on its executor and unregisters it in the same
 * call; any RuntimeException, including the NullPointerException from a missing TelephonyManager,
 * makes the monitor fall back to type 5.
 */
package app.core;

import android.content.Context;
import android.telephony.TelephonyManager;

public abstract class TelephonyCallbacks {
    public static void registerDisplayListener(Context context, NetworkTypeMonitor monitor) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
            telephonyManager.getClass();
            DisplayInfoCallback displayInfoCallback = new DisplayInfoCallback(monitor);
            telephonyManager.registerTelephonyCallback(monitor.executor, displayInfoCallback);
            telephonyManager.unregisterTelephonyCallback(displayInfoCallback);
        } catch (RuntimeException e) {
            monitor.updateNetworkType(5);
        }
    }
}
