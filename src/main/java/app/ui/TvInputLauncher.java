/*
 * Turns a TV input id into a launch plan and carries it out later, refusing plans that have gone
 * stale. create first matches the id against merged IntentRequest sources, then against
 * TvInputInfo entries, and collects candidate intents. Along the way it records the device
 * profile, the build fingerprint and a fingerprint for each package involved. isEnabled compares
 * those records with current values. isSupported requires that check before it dispatches the
 * source request, the first callable intent, or the channel panel.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class TvInputLauncher extends DeviceProfile {
    public final IntentRequest source;
    public final TvInputInfo inputInfo;
    public final LaunchRecord launchInfo;
    /**
     * Candidate intents in insertion order. addIntent keeps entries unique by URI form.
     */
    public final ArrayList intents = new ArrayList();
    /**
     * Channel lookup result: 1 at the start, 2 when the listings permission is missing, 3 when the
     * input has no channel.
     */
    public int status = 1;
    /**
     * Set when a tuner-type input received intents. It blocks the panel launch at the end of
     * isSupported.
     */
    public boolean fallbackUsed;
    public String profile;
    public final String environment;
    public final String fingerprint = Build.FINGERPRINT;
    /**
     * Maps a package name to the fingerprint captured for it. isEnabled checks every entry.
     */
    public final HashMap packageProfiles = new HashMap();
    /**
     * Flattened component of the last started intent, returned by getKind. It is empty until a
     * dispatch succeeds.
     */
    public String lastDispatched = "";

    /**
     * Every fingerprint lookup here can raise the declared NameNotFoundException, which aborts
     * construction.
     */
    public TvInputLauncher(Context context, TvInputInfo tvInputInfo, IntentRequest source, LaunchRecord channelInfo) throws PackageManager.NameNotFoundException {
        this.inputInfo = tvInputInfo;
        this.source = source;
        this.launchInfo = channelInfo;
        this.environment = describeProfile(context);
        if (tvInputInfo != null) {
            String packageName = tvInputInfo.getServiceInfo().packageName;
            this.packageProfiles.put(packageName, PackageVersions.packageFingerprint(context, packageName));
        }
        if (source != null) {
            this.profile = PackageVersions.computeFingerprint(context, source);
        }
        if (channelInfo != null) {
            ComponentName component = channelInfo.component;
            if (component != null) {
                String packageName = component.getPackageName();
                this.packageProfiles.put(packageName, PackageVersions.packageFingerprint(context, packageName));
            }
        }
    }

    public static String describeProfile(Context context) {
        // Joins four values with newlines: the build fingerprint, the stored profile string,
        // whether DeviceInputProfile has a non-empty profile, and the hidden-inputs secure
        // setting. A null setting concatenates as "null". Any change makes the equals comparison
        // fail.
        return Build.FINGERPRINT + "\n" + context.getSharedPreferences("device-input-profile", Context.MODE_PRIVATE).getString("profile", "") + "\n" + (new DeviceInputProfile(context).loadProfile().length() > 0) + "\n" + Settings.Secure.getString(context.getContentResolver(), "tv_input_hidden_inputs");
    }

    public static TvInputLauncher create(Context context, String inputId, boolean sourcesOnly) throws PackageManager.NameNotFoundException {
        // A snapshot taken before resolving, compared again at the end of create.
        String before = describeProfile(context);
        ConfigTask remoteKeyCalibrator = new ConfigTask(context, 1);
        SnapshotState loadMergedInputs = remoteKeyCalibrator.loadMergedInputs();
        Iterator it = loadMergedInputs.settings.entries.iterator();
        TvInputLauncher tvInputLauncher = null;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            IntentRequest request = (IntentRequest) it.next();
            // Sources are matched by equality with request.action, and the first match wins.
            if (inputId.equals(request.action)) {
                tvInputLauncher = new TvInputLauncher(context, null, request, null);
                break;
            }
        }
        // With sourcesOnly true, or when a source matched, the TvInputInfo search is skipped. An
        // unmatched id then yields null.
        if (tvInputLauncher == null && !sourcesOnly) {
            Iterator it2 = loadMergedInputs.entries.iterator();
            TvInputInfo tvInputInfo = null;
            while (true) {
                if (!it2.hasNext()) {
                    break;
                }
                TvInputInfo tvInputInfo2 = (TvInputInfo) it2.next();
                if (inputId.equals(tvInputInfo2.getId())) {
                    tvInputInfo = tvInputInfo2;
                    break;
                }
            }
            // Without a passthrough resolution the launcher stays null.
            TvInputInfo tvInputInfoResolvePassthroughInput = tvInputInfo != null ? remoteKeyCalibrator.resolvePassthroughInput(tvInputInfo) : null;
            if (tvInputInfoResolvePassthroughInput != null) {
                tvInputLauncher = new TvInputLauncher(context, tvInputInfoResolvePassthroughInput, null, loadMergedInputs.pool.pickSingle(true));
                // Also records the package of the input that was found, which may differ from the
                // package of the resolved input.
                String packageName = tvInputInfo.getServiceInfo().packageName;
                tvInputLauncher.packageProfiles.put(packageName, PackageVersions.packageFingerprint(context, packageName));
                tvInputLauncher.addIntent(context, remoteKeyCalibrator.xiaomiIntent(tvInputInfoResolvePassthroughInput));
                Intent intentFallbackIntent = remoteKeyCalibrator.fallbackIntent(tvInputInfoResolvePassthroughInput);
                // Type 0 is TvInputInfo.TYPE_TUNER, so only tuners receive the fallback intent at
                // this step.
                if (tvInputInfoResolvePassthroughInput.getType() == 0) {
                    tvInputLauncher.addIntent(context, intentFallbackIntent);
                }
                // A tuner with at least one intent is marked fallbackUsed. A passthrough input
                // gets its channel intent before the fallback intent. Anything else, including a
                // tuner left with no intents, queries the channel database through resolveChannel.
                if (tvInputInfoResolvePassthroughInput.getType() == 0 && !tvInputLauncher.intents.isEmpty()) {
                    tvInputLauncher.fallbackUsed = true;
                } else if (tvInputInfoResolvePassthroughInput.isPassthroughInput()) {
                    String id = tvInputInfoResolvePassthroughInput.getId();
                    Uri uriBuildChannelUriForPassthroughInput = TvContract.buildChannelUriForPassthroughInput(tvInputInfoResolvePassthroughInput.getId());
                    tvInputLauncher.addIntent(context, remoteKeyCalibrator.buildChannelIntent(uriBuildChannelUriForPassthroughInput, id));
                    tvInputLauncher.addIntent(context, intentFallbackIntent);
                } else {
                    tvInputLauncher.resolveChannel(context);
                }
            }
        }
        // Discard the result if the device profile changed while resolving.
        return before.equals(describeProfile(context)) ? tvInputLauncher : null;
    }

    @Override
    public final boolean isAvailable() {
        IntentRequest request = this.source;
        // True only for a source request that has no intent of its own.
        return request != null && request.intent == null;
    }

    @Override
    public final boolean isEnabled(Context context) {
        try {
            // Any exception, including a package or service that disappeared, is treated as stale
            // and returns false.
            if (!this.fingerprint.equals(Build.FINGERPRINT) || !this.environment.equals(describeProfile(context))) {
                return false;
            }
            for (Map.Entry entry : (Iterable<Map.Entry>) this.packageProfiles.entrySet()) {
                if (!((String) entry.getValue()).equals(PackageVersions.packageFingerprint(context, (String) entry.getKey()))) {
                    return false;
                }
            }
            TvInputInfo tvInputInfo = this.inputInfo;
            if (tvInputInfo != null) {
                ServiceInfo serviceInfo = tvInputInfo.getServiceInfo();
                // The input's service component must still be enabled.
                if (!ComponentChecker.isServiceEnabled(context, context.getPackageManager().getServiceInfo(new ComponentName(serviceInfo.packageName, serviceInfo.name), 0))) {
                    return false;
                }
            }
            IntentRequest request = this.source;
            // profile is always set in the constructor when source is non-null, so equals is not
            // called on null here.
            return request == null || this.profile.equals(PackageVersions.computeFingerprint(context, request));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final boolean isSupported(Context context) {
        // The interrupt check lets a cancelled worker thread skip launching.
        if (Thread.currentThread().isInterrupted() || !isEnabled(context)) {
            return false;
        }
        IntentRequest request = this.source;
        if (request != null) {
            return new PackageVersions(context).dispatchSelection(request);
        }
        Iterator it = this.intents.iterator();
        while (it.hasNext()) {
            Intent intent = (Intent) it.next();
            if (ComponentChecker.isCallable(context, intent.getComponent())) {
                try {
                    // 268_435_456 is FLAG_ACTIVITY_NEW_TASK, which is needed to start an activity
                    // from a non-activity context. A copy is started so the stored intent is not
                    // modified. The first start that succeeds returns true; a RuntimeException is
                    // logged and the next intent is tried.
                    context.startActivity(new Intent(intent).addFlags(268_435_456));
                    this.lastDispatched = intent.getComponent().flattenToString();
                    DiagnosticLog2.logInfo("input.dispatch", "dispatched_unverified");
                    return true;
                } catch (RuntimeException error) {
                    DiagnosticLog2.logFailure("input.dispatch.failed", error);
                }
            }
        }
        // The panel is launched only when no tuner fallback was used, the channel lookup never
        // failed, and launch info exists.
        if (this.fallbackUsed || this.status != 1 || this.launchInfo == null) {
            return false;
        }
        return new TvInputPanels(context).launchPanel(this.launchInfo) == Availability.READY;
    }

    @Override
    public final String getKind() {
        return this.lastDispatched;
    }

    public final void addIntent(Context context, Intent intent) throws PackageManager.NameNotFoundException {
        if (intent != null) {
            // Intents must carry a component. The package fingerprint is recorded even when the
            // intent turns out to be a duplicate.
            String packageName = intent.getComponent().getPackageName();
            this.packageProfiles.put(packageName, PackageVersions.packageFingerprint(context, packageName));
            Iterator it = this.intents.iterator();
            while (it.hasNext()) {
                // Intents count as duplicates when their toUri(0) forms are equal.
                if (((Intent) it.next()).toUri(0).equals(intent.toUri(0))) {
                    return;
                }
            }
            this.intents.add(new Intent(intent));
        }
    }

    public final TvInputLauncher resolveChannel(Context context) throws PackageManager.NameNotFoundException {
        // Returns null when the recorded state is stale; otherwise it returns this, with status
        // showing the outcome.
        if (!isEnabled(context)) {
            return null;
        }
        this.fallbackUsed = false;
        // Clears earlier intents and the fallback flag before resolving again. Entries already in
        // packageProfiles are kept.
        this.intents.clear();
        // A result of 0 is PackageManager.PERMISSION_GRANTED.
        if (context.checkCallingOrSelfPermission("android.permission.READ_TV_LISTINGS") != 0) {
            this.status = 2;
            return this;
        }
        ContentResolver contentResolver = context.getContentResolver();
        TvInputInfo tvInputInfo = this.inputInfo;
        Uri uriBuildChannelsUriForInput = TvContract.buildChannelsUriForInput(tvInputInfo.getId());
        String[] projection = {"_id"};
        Cursor cursorQuery = contentResolver.query(uriBuildChannelsUriForInput, projection, null, null, null);
        long channelId;
        if (cursorQuery != null) {
            try {
                // Takes the _id of the first channel row, or -1 when the query returns no rows or
                // a null cursor.
                channelId = cursorQuery.moveToFirst() ? cursorQuery.getLong(0) : -1L;
            } catch (Throwable th) {
                // Closes the cursor before rethrowing and keeps any close failure as a suppressed
                // exception, as try-with-resources would.
                try {
                    cursorQuery.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
        } else {
            channelId = -1L;
        }
        if (cursorQuery != null) {
            cursorQuery.close();
        }
        if (channelId < 0) {
            this.status = 3;
            return this;
        }
        // The channel intent is built from the channel URI and the input id, then deduplicated
        // through addIntent.
        addIntent(context, new ConfigTask(context, 1).buildChannelIntent(TvContract.buildChannelUri(channelId), tvInputInfo.getId()));
        return this;
    }
}
