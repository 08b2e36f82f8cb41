/*
 * Serves as the runnable, the supplier and the callback for a SourceSheet, with the `kind` value
 * choosing what each entry point does. `get` reads the stored source pairing, resolves its entry
 * and opens that source. `onFailure` delivers a result back to the sheet: kind 2 treats the input
 * as a DeviceProfile and any other kind treats it as a Boolean check result. `run` with kind 0
 * commits HDMI boot, and any other kind runs the sheet's pending profile. All branches work on
 * shared fields of the owning sheet (busy, prefs, target, startup, pendingProfile).
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import home.quiet.tv.HomeGuardService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class BootSourceTask implements IoRunnable, ThrowingSupplier, ErrorCallback {
    public final int kind;
    public final SourceSheet owner;

    public BootSourceTask(SourceSheet owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onFailure(Object input, Exception exception) {
        switch (kind) {
            case 2: {
                DeviceProfile defaultProfile = (DeviceProfile) input;
                // `busy` is cleared before the visibility check, so the sheet never stays busy
                // even when it has been closed or detached.
                owner.busy = false;
                if (!owner.isShowing() || !owner.attached)
                    return;
                // A null or disabled profile falls through to the re-pairing error instead of
                // being run.
                if (defaultProfile != null && defaultProfile.isEnabled(owner.host)) {
                    owner.executeAction(defaultProfile);
                } else {
                    owner.showError("入口已变化，请重新配对");
                }

                return;
            }
            default: {
                Boolean verified = (Boolean) input;
                owner.busy = false;
                if (!owner.isShowing() || !owner.attached)
                    return;
                // A null input counts as not verified, because only Boolean.TRUE passes the equals
                // check.
                owner.handleOutcome(Boolean.TRUE.equals(verified));
                return;
            }
        }

    }

    @Override
    public Object get() throws PackageManager.NameNotFoundException {
        Context appContext = owner.host;
        SharedPreferences prefs = appContext.getSharedPreferences("boot-app", 0);
        JSONObject jSONObject;
        try {
            // A missing key yields "{}", and malformed JSON is replaced by an empty object, so in
            // both cases `entry` below is null.
            jSONObject = new JSONObject(prefs.getString("source-pairing", "{}"));
        } catch (JSONException e) {
            jSONObject = new JSONObject();
        }

        JSONObject optJSONObject = jSONObject.optJSONObject("entry");
        // The entry is passed on only when it exists and has an "id"; otherwise resolveRequest
        // gets null.
        SourceEntry openSource = InputPairingManager.resolveRequest(appContext,
                optJSONObject == null || !optJSONObject.has("id") ? null : optJSONObject);
        if (openSource != null) {
            return openSource.openSource(appContext.getApplicationContext(), null);
        }
        // Returns null when no source could be resolved from the stored pairing.
        return null;
    }

    @Override
    public void run() throws IOException {
        switch (kind) {
            case 0: {
                // Refuses to commit if the watched HDMI input or the boot package no longer match
                // the values the sheet captured, and reports that as an IOException.
                if (!owner.target.equals(owner.prefs.getWatchHdmi())
                        || !owner.startup.equals(owner.prefs.getBootPackage())) {
                    throw new IOException("开机目标已变化，请重新选择");
                }
                owner.prefs.setBootHdmi(true);
                owner.navigate("home", "source-boot");
                return;
            }
            default: {
                SourceSheet sourceSheet = owner;
                sourceSheet.autoStart = true;
                // The test target is written only while no HDMI test has been recorded, so an
                // earlier test result is kept.
                if (!sourceSheet.prefs.isHdmiTested()) {
                    sourceSheet.prefs.setTestHdmi(sourceSheet.target);
                }
                HomeGuardService.requestHome(sourceSheet.host, "saved_hdmi");
                sourceSheet.executeAction(sourceSheet.pendingProfile);
            }
        }

    }
}
