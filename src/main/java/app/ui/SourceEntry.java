package app.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.tv.TvInputManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One way of opening a signal source found by the search: a standard TV input, a vendor input
 * (IntentRequest), or a vendor source-menu panel (LaunchRecord), each either natively or through
 * the debug shell ("adb" transport). Entries of one source share a group; id is unique.
 */
public final class SourceEntry {
    /** Unique candidate id: the group and the transport. */
    public final String id;
    /** The source this way belongs to, e.g. "standard:<input id>", "vendor:<action>", "panel:<id>". */
    public final String group;
    /** Fingerprint of the route, input or panel; a test and a saved entry must still match it. */
    public final String scope;
    public final String label;
    /** Package that provides the source. */
    public final String kind;
    /** Input id or vendor action; the key of the saved port label. */
    public final String sourceId;
    /** HDMI route, when the source can be watched directly. */
    public final InputRoute hdmiSource;
    /** Vendor source-menu panel, when this entry opens one. */
    public final LaunchRecord inputDevice;
    /** Vendor input request, for vendor inputs. */
    public final IntentRequest request;
    /** "native" or "adb". */
    public final String transport;
    /** TvInputManager input state (0 connected, 1 standby, 2 disconnected), or -1 when unknown. */
    public final int connection;

    public SourceEntry(String group, String scope, String label, String kind, String sourceId, InputRoute hdmiSource,
            LaunchRecord inputDevice, IntentRequest request, String transport, int connection) {
        this.group = group;
        this.id = group + "#" + transport;
        this.scope = scope;
        this.label = label;
        this.kind = kind;
        this.sourceId = sourceId;
        this.hdmiSource = hdmiSource;
        this.inputDevice = inputDevice;
        this.request = request;
        this.transport = transport;
        this.connection = connection;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("group", group).put("label", label).put("scope", scope)
                .put("transport", transport).put("connection", connection)
                .put("kind", inputDevice != null ? "panel" : hdmiSource != null ? "hdmi" : "input");
    }

    /** Whether the TV still offers this source as it was found. */
    public boolean isPresent(Context context) {
        try {
            if (inputDevice != null) {
                return inputDevice.component != null && scope.equals(ComponentChecker.panelFingerprint(context, inputDevice));
            }
            if (group.startsWith("standard:")) {
                TvInputManager manager = (TvInputManager) context.getSystemService(Context.TV_INPUT_SERVICE);
                return manager != null && manager.getTvInputInfo(sourceId) != null;
            }
            context.getPackageManager().getPackageInfo(kind, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Builds the launcher for this entry. test is the running pairing test, or null for a plain
     * launch. Returns null when the source cannot be resolved any more.
     */
    public DeviceProfile openSource(Context context, PairingRequest test) throws PackageManager.NameNotFoundException {
        if (inputDevice != null) {
            return new InputCandidate(this, test);
        }
        if ("adb".equals(transport)) {
            return hdmiSource == null ? null : AppHelpers.resolveRoute(context, hdmiSource, test);
        }
        if (request != null) {
            return new ConfigMatchCondition(request, PackageVersions.computeFingerprint(context, request),
                    DeviceProfile.describeProfile(context));
        }
        return TvInputLauncher.create(context, sourceId, false);
    }
}
