/*
 * Re-enumerates every input device whenever one is added, removed or changed, ignoring which
 * device triggered the event. Each device is classed as virtual or not, and as a gamepad or mouse,
 * and the totals go into hasExternalInput and hasMouse before the HomeGuardAction callback runs.
 * The flags are written only after a full pass, so readers never see a partly updated scan.
 */
package app.ui;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.view.InputDevice;

import home.quiet.tv.HomeGuardService;

import java.util.Locale;

// Tracks whether the system reports a non-virtual gamepad or an external mouse,
// and runs the callback after every scan.
public final class InputDeviceWatcher implements InputManager.InputDeviceListener {
    public boolean listening;
    // False when the last enumeration failed, so the other flags are inconclusive.
    public boolean scanned;
    public boolean hasExternalInput;
    public boolean hasMouse;
    public final InputManager inputManager;
    public final HomeGuardAction callback;

    public InputDeviceWatcher(HomeGuardService context, HomeGuardAction callback) {
        inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        this.callback = callback;
    }

    public void scanDevices() {
        try {
            boolean externalInputFound = false;
            boolean mouseFound = false;
            for (int id : inputManager.getInputDeviceIds()) {
                InputDevice device = inputManager.getInputDevice(id);
                if (device == null) continue;
                String name = device.getName();
                // A device counts as virtual if the platform says so or if its name contains
                // "virtual" in any case, e.g. "Virtual Keyboard".
                boolean virtualDevice = device.isVirtual()
                        || (name != null && name.toLowerCase(Locale.ROOT).contains("virtual"));
                int sources = device.getSources();
                // Requires all SOURCE_GAMEPAD bits, not just overlap with the button class bits it
                // contains.
                boolean physicalGamepad = !virtualDevice
                        && (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
                // isExternal exists only from API 29, so on older releases every device is treated
                // as not external.
                boolean externalDevice = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && device.isExternal();
                // Before API 29 any non-virtual mouse counts, since external status cannot be
                // checked; from 29 on it must also be external, which excludes built-in pointer
                // sources.
                boolean mouseSource = !virtualDevice
                        && (sources & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE
                        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || externalDevice);
                // |= accumulates over the loop, so one matching device is enough to set each flag.
                externalInputFound |= physicalGamepad;
                mouseFound |= mouseSource;
            }
            // An exception during the loop skips these writes, leaving the previous values in
            // place while scanned becomes false.
            hasExternalInput = externalInputFound;
            hasMouse = mouseFound;
            scanned = true;
        } catch (RuntimeException exception) {
            scanned = false;
        }
        // Runs after both a successful and a failed scan.
        callback.run();
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        scanDevices();
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        scanDevices();
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        scanDevices();
    }
}
