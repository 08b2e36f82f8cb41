package app.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import compat.IconLoader;
import app.core.ScreenOffReceiver;

import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * This is a process-wide singleton, created lazily by start or getSalt. Both methods are
 * synchronized on the class.
 */
public final class BluetoothObserver {
    public static BluetoothObserver instance;

    public final Context context;
    public final String salt;
    public final ScreenOffReceiver stateReceiver = new ScreenOffReceiver(4, this);
    public final LinkedHashMap deviceStates = new LinkedHashMap<>();
    public boolean receiverRegistered;

    public BluetoothObserver(Context appContext) {
        // The application context is kept, so no activity is held for the life of the process.
        context = appContext.getApplicationContext();
        Context diagnosticContext = Build.VERSION.SDK_INT >= 24
                ? DeviceUtils.getProtectedContextA(context) : context;
        SharedPreferences preferences =
                diagnosticContext.getSharedPreferences("bluetooth-diagnostics", Context.MODE_PRIVATE);
        // The salt is generated once as a random UUID and then persisted. apply() writes it
        // asynchronously.
        String value = preferences.getString("salt", "");
        if (value.isEmpty()) {
            value = UUID.randomUUID().toString();
            preferences.edit().putString("salt", value).apply();
        }
        salt = value;
    }

    public static synchronized void start(Context appContext) {
        // A RuntimeException is logged, not thrown. If the constructor threw, instance stays null
        // and a later call tries again.
        try {
            if (instance == null) {
                instance = new BluetoothObserver(appContext);
            }
            instance.register();
        } catch (RuntimeException error) {
            DiagnosticLog2.logInfo("bluetooth.observer",
                    "status=unavailable type=" + error.getClass().getSimpleName());
        }
    }

    public static boolean hasBluetoothPermission(Context context) {
        // Below API 31 the legacy BLUETOOTH permission is checked. Newer versions delegate to the
        // connect-permission check.
        if (Build.VERSION.SDK_INT < 31) {
            return context.checkCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return DeviceInfo.hasBluetoothConnectPermission(context);
    }

    public static synchronized String getSalt(Context context) {
        if (instance == null) {
            instance = new BluetoothObserver(context);
        }
        return instance.salt;
    }

    public final void register() {
        // The flag makes this idempotent. Without permission nothing is registered and the flag
        // stays false, so a later start can retry.
        if (receiverRegistered || !hasBluetoothPermission(context)) return;
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED");
        IconLoader.registerReceiver(context, stateReceiver, filter, Context.RECEIVER_EXPORTED);
        receiverRegistered = true;
        InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        if (inputManager != null) {
            // Input device callbacks are delivered on the main looper.
            inputManager.registerInputDeviceListener(new InputDeviceMonitor(),
                    new Handler(Looper.getMainLooper()));
        }
        DiagnosticLog2.logInfo("bluetooth.observer",
                "status=recording scope=process_lifetime pairing_logic=unchanged");
    }

}
