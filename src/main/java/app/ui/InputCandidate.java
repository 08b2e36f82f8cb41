/*
 * Wraps a source entry and an optional pairing request as a device profile. It reports a component
 * key for activity sessions and treats the entry as enabled while its stored scope equals the
 * fingerprint computed for its input device. isSupported needs isEnabled to pass first, then
 * dispatches either through an adb component command or through the TV input panels. A failed
 * dispatch records a classified error on the request, when one is given, and logs it.
 */
package app.ui;

import android.content.Context;

public final class InputCandidate extends DeviceProfile {
    public final SourceEntry source;
    public final PairingRequest verification;

    @Override
    public final String getKind() {
        SourceEntry sourceEntry = this.source;
        // A session of any other type yields an empty string, not null.
        return "activity".equals(sourceEntry.inputDevice.session.type) ? sourceEntry.inputDevice.component.flattenToString() : "";
    }

    @Override
    public final boolean isEnabled(Context context) {
        try {
            SourceEntry sourceEntry = this.source;
            // Any exception while computing the fingerprint counts as disabled.
            return sourceEntry.scope.equals(ComponentChecker.panelFingerprint(context, sourceEntry.inputDevice));
        } catch (Exception unused) {
            return false;
        }
    }

    @Override
    public final boolean isSupported(Context context) {
        // An interrupted thread skips the dispatch and returns false without clearing its
        // interrupt flag.
        if (isEnabled(context) && !Thread.currentThread().isInterrupted()) {
            try {
                if ("adb".equals(this.source.transport)) {
                    return AppHelpers.runComponentCommand(context, this.source.inputDevice, this.verification);
                }
                PairingRequest verificationTest = this.verification;
                // With no request the panel is launched, and with one it is dispatched. Only a
                // READY result counts as success.
                return (verificationTest == null ? new TvInputPanels(context).launchPanel(this.source.inputDevice) : new TvInputPanels(context).dispatchPanel(this.source.inputDevice)) == Availability.READY;
            } catch (Exception e) {
                PairingRequest verificationTest2 = this.verification;
                if (verificationTest2 != null) {
                    verificationTest2.lastError = AppHelpers.classifyError(e);
                }
                DiagnosticLog2.logFailure("input.pairing.dispatch_failed", e);
            }
        }
        return false;
    }

    @Override
    public final boolean isAvailable() {
        return "adb".equals(this.source.transport);
    }

    public InputCandidate(SourceEntry sourceEntry, PairingRequest verificationTest) {
        this.source = sourceEntry;
        this.verification = verificationTest;
    }
}
