/*
 * Captures a copy of a launch intent plus two fingerprints at construction, one for the device's
 * input state and one for the target package, and treats the profile as enabled only while both
 * still equal freshly computed values. isSupported runs the stored intent only after that check
 * passes; any exception records a classified error on the optional status object, logs a failure
 * and yields false.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class AdbHdmiCheck extends DeviceProfile {
    public final Intent launchIntent;
    public final PairingRequest status;
    public final String signature;
    public final String packageId;

    public AdbHdmiCheck(Context context, Intent intent, PairingRequest helper) throws PackageManager.NameNotFoundException {
        // The intent is copied, so later changes to the caller's intent do not change what gets
        // launched.
        launchIntent = new Intent(intent);
        status = helper;
        signature = AppHelpers.getDeviceInputFingerprint(context);
        packageId = PackageVersions.packageFingerprint(context, intent.getComponent().getPackageName());
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isEnabled(Context context) {
        try {
            // Any exception while recomputing either fingerprint counts as a mismatch, so a
            // profile whose package has gone away reads as disabled instead of throwing.
            return signature.equals(AppHelpers.getDeviceInputFingerprint(context))
                    && packageId.equals(PackageVersions.packageFingerprint(context,
                    launchIntent.getComponent().getPackageName()));
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public boolean isSupported(Context context) {
        try {
            return isEnabled(context) && AppHelpers.runIntentCommand(context, launchIntent, status);
        } catch (Exception e) {
            // The status object may be null; the error is then only logged.
            if (status != null) {
                status.lastError = AppHelpers.classifyError(e);
            }
            DiagnosticLog2.logFailure("input.adb.hdmi_failed", e);
            return false;
        }
    }

    @Override
    public String getKind() {
        // The flattened component name identifies the profile, so two checks for the same
        // component report the same kind.
        return launchIntent.getComponent().flattenToString();
    }
}
