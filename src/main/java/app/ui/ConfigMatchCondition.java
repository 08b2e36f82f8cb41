/*
 * A DeviceProfile condition built from an IntentRequest and two expected strings. It is available
 * only when the config carries no intent. It is enabled when describeProfile equals expectedB and
 * the package fingerprint equals expectedA, and any exception counts as false. It is supported
 * when, in addition, the thread is not interrupted and dispatchSelection accepts the config.
 */
package app.ui;

import android.content.Context;

public final class ConfigMatchCondition extends DeviceProfile {
    public final IntentRequest config;
    public final String expectedA;
    public final String expectedB;

    public ConfigMatchCondition(IntentRequest config, String expectedA, String expectedB) {
        this.config = config;
        this.expectedA = expectedA;
        this.expectedB = expectedB;
    }

    @Override
    public final boolean isAvailable() {
        return config.intent == null;
    }

    @Override
    public final boolean isEnabled(Context context) {
        try {
            // The profile comparison short-circuits, so the fingerprint is computed only after the
            // profile matches. A null from either call compares as unequal.
            return expectedB.equals(describeProfile(context))
                && expectedA.equals(PackageVersions.computeFingerprint(context, config));
        } catch (Exception failure) {
            return false;
        }
    }

    @Override
    public final boolean isSupported(Context context) {
        // The interrupt check comes first, so a cancelled thread skips the fingerprint and
        // dispatch work.
        return !Thread.currentThread().isInterrupted()
            && isEnabled(context)
            && new PackageVersions(context).dispatchSelection(config);
    }

    @Override
    public final String getKind() {
        return "";
    }
}
