/*
 * Turns telephony display-info changes into a network type for a NetworkTypeMonitor: each change
 * reports 10 when the override network type is 3, 4 or 5, and 5 for any other override value,
 * including no override.
 */
package app.core;

import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;

public final class DisplayInfoCallback extends TelephonyCallback implements TelephonyCallback.DisplayInfoListener {
    public final NetworkTypeMonitor owner;

    public DisplayInfoCallback(NetworkTypeMonitor owner) {
        this.owner = owner;
    }

    @Override // android.telephony.TelephonyCallback.DisplayInfoListener
    public final void onDisplayInfoChanged(TelephonyDisplayInfo displayInfo) {
        boolean fiveG;
        int overrideNetworkType = displayInfo.getOverrideNetworkType();
        if (overrideNetworkType == 3 || overrideNetworkType == 4 || overrideNetworkType == 5) {
            fiveG = true;
        } else {
            fiveG = false;
        }
        owner.updateNetworkType(fiveG ? 10 : 5);
    }
}
