/*
 * Listens for input device events. On any add, change or removal, it drops the cached description
 * for that device id and logs the device's fresh description and its input sources.
 */
package app.ui;

import android.hardware.input.InputManager;
import android.view.InputDevice;

import java.util.Map;

public final class InputDeviceMonitor implements InputManager.InputDeviceListener {

    @Override
    public final void onInputDeviceAdded(int deviceId) {
        logDeviceChange("added", deviceId);
    }

    @Override
    public final void onInputDeviceChanged(int deviceId) {
        logDeviceChange("changed", deviceId);
    }

    @Override
    public final void onInputDeviceRemoved(int deviceId) {
        logDeviceChange("removed", deviceId);
    }

    public static void logDeviceChange(String change, int deviceId) {
        // 设备变化后丢弃缓存的设备描述
        Map cache = InputEventLogger.deviceDescriptions;
        synchronized (cache) {
            // Removal happens under the cache's own lock, before the description is logged again,
            // so the logged text is not the stale cached entry.
            cache.remove(Integer.valueOf(deviceId));
        }
        DiagnosticLog2.logInfo("input.device.metadata",
                InputEventLogger.describeInputDevice(deviceId));
        InputDevice device = InputDevice.getDevice(deviceId);
        // InputDevice.getDevice returns null for a device it no longer knows, as after a removal,
        // and the sources then print as unknown.
        DiagnosticLog2.logInfo("bluetooth.input_device",
                "change=" + change
                        + " deviceId=" + deviceId
                        + " sources=" + (device == null ? "unknown" : device.getSources())
                        + " transport=unverified");
    }
}
