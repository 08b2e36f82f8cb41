/*
 * Serves the home-screen app list and its images to a local resource API, and checks signed update
 * manifests against the installed build. It also works as a chained bit list and as a
 * position-shifting stream wrapper, with kind choosing the role. The kind 0 singleton from
 * getInstance keeps the app Context in target and registers a package-change receiver.
 * buildAppListJson mixes its bits with the cover revision into URL version tokens, and
 * toPreviewJson reports the same value. A kind 3 object comes from parseSignedManifest, which
 * checks the signature before parsing, and is then queried by findBestRelease and explainNoUpdate.
 * Kind 1 blocks link through target, so bit methods recurse 64 bits at a time, and kind 5 forwards
 * its p_2 and q_2 calls to target.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import app.core.ScreenOffReceiver;
import app.codec.HexCodec;
import T.p_2;
import T.q_2;
import T.B_2;
import T.H_2;

import java.util.Collections;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One class covering several roles, chosen by kind; target and bits mean different things in each.
 * Kind 0 holds the app Context. Kind 1 is one 64-bit block of a chained bit list whose target is
 * the next block. Kind 2 holds SyncTimes with bits -1. Kind 3 holds a list of UpdateManifest with
 * bits as the revision. Kind 5 wraps a p_2 with bits as an offset. Methods cast target for their
 * own kind and throw ClassCastException on any other.
 */
public final class PackageCatalog implements p_2, q_2 {
    public final int kind;
    public long bits;
    public Object target;

    /**
     * Generic constructor: it stores the three values as given, with no kind-specific setup,
     * unlike the other constructors below.
     */
    public PackageCatalog(int kind, long bits, Object target) {
        this.kind = kind;
        this.bits = bits;
        this.target = target;
    }

    /**
     * Lazily creates the kind 0 instance from the application Context, so a passed Activity is not
     * held. Both the synchronized method and the inner class lock guard the same check, so only
     * one instance registers the package receiver.
     */
    public static synchronized PackageCatalog getInstance(Context context) {
        PackageCatalog packageCatalog;
        synchronized (PackageCatalog.class) {
            if (instance == null) {
                instance = new PackageCatalog(context.getApplicationContext());
            }
            packageCatalog = instance;
        }
        return packageCatalog;
    }

    // Lists the dock apps with their resource URLs and installed package details.
    public JSONArray buildAppListJson() throws IOException {
        try {
            // Loads the saved dock package order, then resolves each name to a launchable entry,
            // in that order.
            ChildModeStore store = new ChildModeStore((Context) this.target, 2);
            ArrayList<String> packageNames = store.loadDockPackages();
            ArrayList<LaunchTarget> targets =
                    new LauncherResolver((Context) target).loadDockItems(packageNames);

            JSONArray array = new JSONArray();
            String value;
            // Reads bits under the same lock as the synchronized toPreviewJson. With bits 3 and
            // cover revision 7 the token is "3-7", so a key "a.b" yields
            // "api/resources/cover/a.b?v=3-7". A new token makes clients fetch the image again
            // instead of using a cached copy.
            synchronized (this) {
                value = bits + "-" + CoverStore.getInstance((Context) target).getRevision();
            }
            Iterator<LaunchTarget> iterator = targets.iterator();
            while (iterator.hasNext()) {
                LaunchTarget launchTarget = iterator.next();
                // The key is URL-encoded for the path segment, while "id" keeps the raw key;
                // openResource decodes it again.
                String encodedId = URLEncoder.encode(launchTarget.key, "UTF-8");
                JSONObject entry = new JSONObject().put("id", launchTarget.key)
                        .put("name", launchTarget.title)
                        .put("cover", "api/resources/cover/" + encodedId + "?v=" + value)
                        .put("icon", "api/resources/icon/" + encodedId + "?v=" + value)
                        .put(
                                "coverFit",
                                CoverStore.getInstance((Context) target).hasContainFitCover(launchTarget.key)
                                        ? "contain"
                                        : "cover");
                // Entries without resolveInfo get only id, name, cover, icon and coverFit. If a
                // listed package was uninstalled meanwhile, getPackageInfo throws
                // NameNotFoundException, which becomes the IOException below.
                if (launchTarget.resolveInfo != null) {
                    PackageInfo packageInfo =
                            ((Context) this.target)
                                    .getPackageManager()
                                    .getPackageInfo(launchTarget.key, 0);
                    // versionName may be null, in which case the numeric versionCode is reported
                    // as text instead.
                    String str = packageInfo.versionName;
                    entry.put(
                            "version", str == null ? String.valueOf(packageInfo.versionCode) : str);
                    long apkSize = apkSize(packageInfo.applicationInfo);
                    if (apkSize >= 0) {
                        entry.put("apkBytes", apkSize);
                    }
                    // Bit 1 of ApplicationInfo.flags is FLAG_SYSTEM, so this marks preinstalled
                    // system apps.
                    entry.put(
                            "system",
                            (packageInfo.applicationInfo.flags & 1) != 0);
                }
                array.put(entry);
            }
            return array;
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            throw new IOException("应用列表已变化，请重新读取", e);
        }
    }

    /**
     * Returns the total bytes of the base APK plus every split APK, or -1 when any size is
     * unknown. File.length gives 0 for a missing file, so one unreadable split makes the whole
     * result -1 rather than an undercount. Example: base 10,000,000 and splits 1,000,000 and
     * 500,000 give 11,500,000.
     */
    public static long apkSize(ApplicationInfo info) {
        if (info.sourceDir == null) {
            return -1L;
        }
        long length = new File(info.sourceDir).length();
        if (length <= 0) {
            return -1L;
        }
        String[] splitDirs = info.splitSourceDirs;
        if (splitDirs != null) {
            for (String str : splitDirs) {
                long splitLength = new File(str).length();
                if (splitLength <= 0) {
                    return -1L;
                }
                length += splitLength;
            }
        }
        return length;
    }

    /**
     * Scans every artifact of every release and keeps the best one that isUpdateFor accepts. A
     * higher version always wins. On equal versions a candidate replaces best only when its
     * priority value is strictly lower, so on a tie the earlier artifact stays. Returns null when
     * nothing qualifies.
     */
    public ApkMetadata findBestRelease(DeviceSnapshot loader) {
        ArrayList target = (ArrayList) this.target;
        int size = target.size();
        int i = 0;
        ApkMetadata best = null;
        while (i < size) {
            UpdateManifest next = (UpdateManifest) target.get(i);
            i++;
            ArrayList versions = next.artifacts;
            int size2 = versions.size();
            int j = 0;
            while (j < size2) {
                Object next2 = versions.get(j);
                j++;
                ApkMetadata candidate = (ApkMetadata) next2;
                if (!candidate.isUpdateFor(loader)) {
                    continue;
                }
                if (best != null) {
                    int order =
                            compareVersions(
                                    candidate.owner.versionName,
                                    best.owner.versionName);
                    if (order != 0) {
                        if (order <= 0) {
                            continue;
                        }
                    } else if (candidate.priority(loader)
                            >= best.priority(loader)) {
                        continue;
                    }
                }
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Returns true only for the exact string "standard"; every other value, including the two
     * legacy names, gives false.
     */
    public static boolean isStandardTier(String str) {
        if (!str.equals("standard")) {
            if (!str.equals("legacy14")) {
                str.equals("legacy19");
            }
            return false;
        }
        return true;
    }

    /**
     * Explains why no update was chosen by narrowing the artifacts newer than loader.key through
     * the same checks in turn. It returns the message for the first check that leaves nothing. The
     * checks are package name (loader.error), tier and home mode, channel, signer set
     * (loader.tracker), minSdk against pendingParts, and versionCode against version. The empty
     * string means no newer version exists at all. If every check still leaves candidates, the
     * last message is returned.
     */
    public String explainNoUpdate(DeviceSnapshot loader) {
        ArrayList candidates = new ArrayList();

        ArrayList target = (ArrayList) this.target;
        int size = target.size();
        int i = 0;
        while (i < size) {
            UpdateManifest next = (UpdateManifest) target.get(i);
            i++;
            ArrayList versions = next.artifacts;
            int size2 = versions.size();
            int j = 0;
            while (j < size2) {
                Object next2 = versions.get(j);
                j++;
                ApkMetadata artifact = (ApkMetadata) next2;
                // compareVersions returns -1 on an unparsable version, so artifacts with malformed
                // version names are dropped here.
                if (compareVersions(
                                artifact.owner.versionName,
                                (String) loader.key)
                        <= 0) {
                    continue;
                }
                candidates.add(artifact);
            }
        }
        if (candidates.isEmpty()) {
            return "";
        }

        Iterator iterator = candidates.iterator();
        while (iterator.hasNext()) {
            if (!((ApkMetadata) iterator.next()).packageName.equals(loader.error)) {
                iterator.remove();
            }
        }
        if (candidates.isEmpty()) {
            return "新版尚未提供当前包名的安装包";
        }

        iterator = candidates.iterator();
        while (iterator.hasNext()) {
            ApkMetadata apk = (ApkMetadata) iterator.next();
            if (!isStandardTier(apk.compatibility)
                    || !apk.homeMode.equals("standard")) {
                iterator.remove();
            }
        }
        if (candidates.isEmpty()) {
            return "新版尚未提供当前系统档位或桌面形态的安装包";
        }

        iterator = candidates.iterator();
        while (iterator.hasNext()) {
            ApkMetadata apk2 = (ApkMetadata) iterator.next();
            if (!apk2.owner.channel.equals("test")
                    && !"stable".equals(apk2.owner.channel)) {
                iterator.remove();
            }
        }
        if (candidates.isEmpty()) {
            return "新版与当前安装包的更新渠道不同";
        }

        iterator = candidates.iterator();
        while (iterator.hasNext()) {
            // Signers are compared as sets, so order and duplicates do not matter, but the
            // installed and offered sets must match exactly; a subset or superset is removed.
            Object signers = new HashSet<>(((ApkMetadata) iterator.next()).signerSha256);
            Object installedSigners = new HashSet<>((ArrayList) loader.tracker);
            if (!signers.equals(installedSigners)) {
                iterator.remove();
            }
        }

        if (candidates.isEmpty()) {
            return "新版与当前安装包签名不同，无法直接覆盖更新";
        }

        iterator = candidates.iterator();
        while (iterator.hasNext()) {
            if (((ApkMetadata) iterator.next()).minSdk
                    > loader.pendingParts) {
                iterator.remove();
            }
        }
        if (candidates.isEmpty()) {
            return "新版暂不支持当前安卓版本";
        }

        iterator = candidates.iterator();
        while (iterator.hasNext()) {
            if (((ApkMetadata) iterator.next()).versionCode
                    <= loader.version) {
                iterator.remove();
            }
        }
        if (candidates.isEmpty()) {
            return "新版构建号不高于当前安装包，无法覆盖更新";
        }
        return "新版尚未提供适合当前架构的安装包";
    }

    public static int compareVersions(String str, String str2) {
        try {
            if (str2.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.1")) {
                str2 = str2.substring(0, str2.length() - 2);
            }
            long[] parts = parseVersion(str);
            long[] parts2 = parseVersion(str2);
            for (int i = 0; i < 3; i++) {
                int compare = Long.compare(parts[i], parts2[i]);
                if (compare != 0) {
                    return compare;
                }
            }
            return 0;
        } catch (IOException unused) {
            return -1;
        }
    }

    /**
     * Accepts exactly three dot-separated decimal parts without leading zeros, so "01.2.3" and
     * "1.2" are rejected. Digits that overflow a long make parseLong throw, and that failure is
     * also turned into IOException.
     */
    public static long[] parseVersion(String str) throws IOException {
        if (!str.matches("(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)")) {
            throw new IOException("Invalid release version");
        }
        String[] split = str.split("\\.");
        long[] parts = new long[3];
        for (int i = 0; i < 3; i++) {
            try {
                parts[i] = Long.parseLong(split[i]);
            } catch (NumberFormatException e) {
                throw new IOException("Invalid release version", e);
            }
        }
        return parts;
    }

    /**
     * Builds a snapshot of every setting that affects the home preview, so a client can see when
     * any of them changed.
     */
    public synchronized JSONObject toPreviewJson() throws IOException {
        try {
            SharedPreferences prefs =
                    ((Context) this.target)
                            .getApplicationContext()
                            .getSharedPreferences("child-mode", 0);
            JSONObject rules = new JSONObject(prefs.getString("rules", "{}"));
            JSONObject hidden = new JSONObject();
            // Collects only the rules marked hidden. Example: rules {"a":{"hidden":true},"b":{}}
            // give {"a":true}; non-object values are skipped by optJSONObject.
            Iterator keys = rules.keys();
            while (keys.hasNext()) {
                String next = (String) keys.next();
                JSONObject rule = rules.optJSONObject(next);
                if (rule != null && rule.optBoolean("hidden")) {
                    hidden.put(next, true);
                }
            }
            // "hidden" and "order" are the raw stored strings, not parsed JSON, and childEnabled
            // defaults to true when never saved.
            return new JSONObject()
                    .put("packages", this.bits)
                    .put(
                            "hidden",
                            ((Context) this.target)
                                    .getSharedPreferences("dock", 0)
                                    .getString("hidden-apps", "{}"))
                    .put(
                            "order",
                            ((Context) this.target)
                                    .getSharedPreferences("home-order", 0)
                                    .getString("packages", ""))
                    .put("covers", CoverStore.getInstance((Context) target).getRevision())
                    .put("childEnabled", prefs.getBoolean("enabled", true))
                    .put("childHidden", hidden);
        } catch (JSONException e) {
            throw new IOException("应用预览状态无法读取", e);
        }
    }

    /**
     * Blocks hold 64 bits each, so index 70 reads bit 6 of the next block. A read past the end
     * creates an empty next block rather than failing, and then returns false.
     */
    public boolean get(int index) {
        if (index >= 64) {
            ensureNext();
            return ((PackageCatalog) this.target).get(index - 64);
        }
        return (this.bits & 1L << index) != 0L;
    }

    // Shifts the bits from index upwards by one, carrying the top bit into the next block.
    public void insert(int index, boolean value) {
        if (index >= 64) {
            ensureNext();
            ((PackageCatalog) this.target).insert(index - 64, value);
            return;
        }
        // Bits below index stay put and bits from index upward move up one. Example: index 2 on
        // 0b1011 keeps 0b11, shifts 0b1000 to 0b10000 and gives 0b10011 before bit 2 is written.
        // Bit 63 is saved first because the shift pushes it out.
        long current = this.bits;
        boolean lastBit = (current & 0x8000000000000000L) != 0L;
        long mask = (1L << index) - 1L;
        this.bits = (current & ~mask) << 1 | current & mask;
        if (value) {
            set(index);
        } else {
            clear(index);
        }
        // Even when the carried bit is zero, an existing next block must still be shifted, so the
        // recursion only stops when no bit is carried and no block follows.
        if (!lastBit && this.target == null) {
            return;
        }
        ensureNext();
        ((PackageCatalog) this.target).insert(0, lastBit);
    }

    // Removes the bit at index, shifting the higher bits down and pulling one in from the next block.
    public boolean remove(int index) {
        if (index >= 64) {
            ensureNext();
            return ((PackageCatalog) this.target).remove(index - 64);
        }
        // Clears the removed bit, then rotates only the part at and above index down by one.
        // Because bit index is now zero, the rotation always leaves bit 63 clear. Example: index 1
        // on 0b1110 gives 0b110. Bit 0 of the next block is then moved into bit 63 and removed
        // there, so the whole chain shifts.
        long mask = 1L << index;
        boolean value = (this.bits & mask) != 0L;
        this.bits &= ~mask;
        long before = mask - 1L;
        this.bits = this.bits & before | Long.rotateRight(~before & this.bits, 1);
        PackageCatalog next = (PackageCatalog) this.target;
        if (next != null) {
            if (next.get(0)) {
                set(63);
            }
            next.remove(0);
        }
        return value;
    }

    /**
     * Zeroes every block but keeps the chain, so later indexes reuse the existing blocks.
     */
    public void reset() {
        this.bits = 0L;
        PackageCatalog next = (PackageCatalog) this.target;
        if (next != null) {
            next.reset();
        }
    }

    public void set(int index) {
        if (index >= 64) {
            ensureNext();
            ((PackageCatalog) this.target).set(index - 64);
            return;
        }
        this.bits |= 1L << index;
    }

    /**
     * Unlike set, clearing past the end does not create a block, because a missing block already
     * reads as all zeros.
     */
    public void clear(int index) {
        if (index >= 64) {
            PackageCatalog next = (PackageCatalog) this.target;
            if (next != null) {
                next.clear(index - 64);
            }
            return;
        }
        this.bits &= ~(1L << index);
    }

    /**
     * Counts set bits strictly below index across the chain. Example: bits 0b1011 and index 3
     * gives 2. With no next block, any index of 64 or more counts the whole block.
     */
    public int countOnesBefore(int index) {
        PackageCatalog next = (PackageCatalog) this.target;
        if (next == null) {
            if (index >= 64) {
                return Long.bitCount(this.bits);
            }
            return Long.bitCount(this.bits & (1L << index) - 1L);
        }
        if (index < 64) {
            return Long.bitCount(this.bits & (1L << index) - 1L);
        }
        int nextCount = next.countOnesBefore(index - 64);
        return Long.bitCount(this.bits) + nextCount;
    }

    /**
     * New blocks are kind 1 with bits 0 and no successor.
     */
    public void ensureNext() {
        if (this.target == null) {
            this.target = new PackageCatalog(1);
        }
    }

    @Override
    public String toString() {
        // For a bit chain, later blocks are printed first, joined by "xx", so the highest bits
        // come first. toBinaryString drops leading zeros, so block widths vary.
        switch (kind) {
            case 1:
                return this.target == null
                        ? Long.toBinaryString(this.bits)
                        : this.target.toString() + "xx" + Long.toBinaryString(this.bits);
            default:
                return super.toString();
        }
    }

    /**
     * Kind 5 delegation: this and the methods below forward to target unchanged.
     */
    @Override
    public boolean s(int i, boolean z) throws IOException {
        return ((p_2) this.target).s(i, z);
    }

    @Override
    public long getPosition() {
        // Positions are reported relative to the offset in bits. Example: an underlying position
        // of 1,200 with offset 1,000 reports 200.
        p_2 input = (p_2) this.target;
        return input.getPosition() - this.bits;
    }

    @Override
    public void p(int i) throws IOException {
        ((p_2) this.target).p(i);
    }

    @Override
    public void f() {
        ((q_2) this.target).f();
    }

    @Override
    public void readFully(byte[] buffer, int i, int i2) throws IOException {
        ((p_2) this.target).readFully(buffer, i, i2);
    }

    @Override
    public boolean v(byte[] buffer, int i, int i2, boolean z) throws IOException {
        return ((p_2) this.target).v(buffer, i, i2, z);
    }

    @Override
    public boolean h(byte[] buffer, int i, int i2, boolean z) throws IOException {
        return ((p_2) this.target).h(buffer, i, i2, z);
    }

    @Override
    public void y(byte[] buffer, int i, int i2) throws IOException {
        ((p_2) this.target).y(buffer, i, i2);
    }

    @Override
    public int l(byte[] buffer, int i, int i2) throws IOException {
        return ((p_2) this.target).l(buffer, i, i2);
    }

    @Override
    public int read(byte[] buffer, int i, int i2) throws IOException {
        return ((p_2) this.target).read(buffer, i, i2);
    }

    @Override
    public int c(int i) throws IOException {
        return ((p_2) this.target).c(i);
    }

    @Override
    public void z(int i) throws IOException {
        ((p_2) this.target).z(i);
    }

    @Override
    public long x() {
        // Shifted by the same offset as getPosition.
        p_2 input = (p_2) this.target;
        return input.x() - this.bits;
    }

    @Override
    public long j() {
        // Shifted by the same offset as getPosition.
        p_2 input = (p_2) this.target;
        return input.j() - this.bits;
    }

    @Override
    public void o() {
        ((p_2) this.target).o();
    }

    @Override
    public void n(B_2 listener) {
        ((q_2) this.target).n(new b0.c_2(this, listener, listener));
    }

    @Override
    public H_2 w(int i, int i2) {
        return ((q_2) this.target).w(i, i2);
    }

    /**
     * Builds the singleton used by getInstance and listens for added, removed and changed
     * packages. The "package" data scheme is required, because those broadcasts carry a package:
     * URI and a filter without it would not match them.
     */
    public PackageCatalog(Context context) {
        this.kind = 0;
        ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver(19, this);
        this.target = context;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        intentFilter.addAction("android.intent.action.PACKAGE_CHANGED");
        intentFilter.addDataScheme("package");

        // From API 33 registration goes through ViewHelper.registerPrivateReceiver; older versions
        // use the plain registerReceiver.
        if (Build.VERSION.SDK_INT >= 33) {
            ViewHelper.registerPrivateReceiver(context, screenOffReceiver, intentFilter);
        } else {
            context.registerReceiver(screenOffReceiver, intentFilter);
        }
    }

    public PackageCatalog(p_2 input, long offset) {
        this.kind = 5;
        this.target = input;
        // The given offset is expected not to exceed the wrapped input's current position, so
        // shifted positions start at zero or higher.
        B.a_2.c(input.getPosition() >= offset);
        this.bits = offset;
    }

    /**
     * Parses a verified manifest payload into release groups. Only schema 1 is accepted and the
     * revision must be at least 1. Artifact ids must be unique across all releases, not only
     * within one, so the same id in two releases is rejected.
     */
    public PackageCatalog(JSONObject json) throws IOException, JSONException {
        this.kind = 3;
        this.target = new ArrayList();
        if (json.getInt("schemaVersion") != 1) {
            throw new IOException("Unknown update schema");
        }
        this.bits = json.getLong("revision");
        if (this.bits < 1) {
            throw new IOException("Invalid update revision");
        }
        JSONArray array = json.getJSONArray("releases");
        HashSet hashSet = new HashSet();
        for (int i = 0; i < array.length(); i++) {
            UpdateManifest group = new UpdateManifest(array.getJSONObject(i));
            ((ArrayList) this.target).add(group);
            ArrayList target = group.artifacts;
            int size = target.size();
            int i2 = 0;
            while (i2 < size) {
                Object next = target.get(i2);
                i2++;
                if (!hashSet.add(((ApkMetadata) next).artifactId)) {
                    throw new IOException("Duplicate update artifact");
                }
            }
        }
    }

    /**
     * Kind 2 starts with a fresh SyncTimes and bits -1; every other kind, including the bit-list
     * blocks from ensureNext, starts with bits 0 and no target.
     */
    public PackageCatalog(int kind) {
        this.kind = kind;
        switch (kind) {
            case 2:
                this.target = new SyncTimes();
                this.bits = -1L;
                return;
            default:
                this.bits = 0;
                return;
        }
    }

    public static PackageCatalog parseSignedManifest(
            byte[] manifest, byte[] publicKey, long minRevision) throws IOException {
        // Inputs over 262,144 bytes (256 KiB) are rejected before any parsing, which bounds the
        // memory used for hostile input.
        if (manifest.length > 262144) {
            throw new IOException("Update manifest too large");
        }
        try {
            JSONObject json = new JSONObject(new String(manifest, Charsets.utf8));
            if (!"quiettv-update-1".equals(json.getString("keyId"))) {
                throw new IOException("Unknown update signing key");
            }
            // The payload is verified as the exact decoded bytes, and only after the check passes
            // is it parsed. A tampered payload therefore never reaches the manifest constructor.
            byte[] payload = HexCodec.decode(json.getString("payload"));
            byte[] signature = HexCodec.decode(json.getString("signature"));
            Signature instance = Signature.getInstance("SHA256withRSA");
            instance.initVerify(
                    KeyFactory.getInstance("RSA")
                            .generatePublic(new X509EncodedKeySpec(publicKey)));
            instance.update(payload);
            if (!instance.verify(signature)) {
                throw new IOException("Update signature verification failed");
            }
            PackageCatalog parsedManifest =
                    new PackageCatalog(new JSONObject(new String(payload, Charsets.utf8)));
            // Rejects manifests older than the caller's last known revision; an equal revision is
            // accepted, so the same manifest can be reloaded.
            if (parsedManifest.bits < minRevision) {
                throw new IOException("Stale update manifest");
            }
            return parsedManifest;
        } catch (JSONException | GeneralSecurityException e) {
            throw new IOException("Invalid signed update manifest", e);
        } catch (RuntimeException e) {
            throw new IOException("Invalid signed update manifest", e);
        }
    }

    /**
     * Serves a resource for a "type/id" path. Splitting with limit 2 keeps any further slashes
     * inside the id, which is then URL-decoded. Each type accepts only a fixed list of ids or a
     * validated name, and anything else throws InvalidRequestException. Quiz art is returned as
     * raw SVG bytes, while every other type is drawn to a bitmap and returned as PNG.
     */
    public byte[] openResource(String str) {
        try {
            Context context = (Context) this.target;

            String[] parts = str.split("/", 2);
            if (parts.length != 2) throw new InvalidRequestException();
            String type = parts[0];
            String id = URLDecoder.decode(parts[1], "UTF-8");

            // Only listed categories are allowed, so the id cannot step outside the artwork
            // folder.
            if ("quiz-art".equals(type)) {
                if (!Arrays.asList(ArtworkDrawable.CATEGORY_DIRS).contains(id))
                    throw new InvalidRequestException();
                try (InputStream svg = context.getAssets().open("child-quiz/artwork/" + id + ".svg");
                    ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buf = new byte[4096];
                    int read;
                    while ((read = svg.read(buf)) != -1) out.write(buf, 0, read);
                    return out.toByteArray();
                }
            }

            Bitmap toDraw = null;
            byte[] pngBytes;

            try {
                if ("child-rest".equals(type)) {
                    if (!Arrays.asList("cloud", "forest", "space").contains(id))
                        throw new InvalidRequestException();
                    try (InputStream webp = context.getAssets().open("child-rest/" + id + ".webp")) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A sample size of 4 decodes at a quarter of the width and height, about
                        // one sixteenth of the pixels.
                        options.inSampleSize = 4;
                        toDraw = BitmapFactory.decodeStream(webp, null, options);
                    }
                } else if ("avatar".equals(type)) {
                    SharedPreferences prefs = context.getSharedPreferences("desktop-settings", Context.MODE_PRIVATE);

                    context.getSharedPreferences("dock", Context.MODE_PRIVATE);
                    // Writes show-date from the show-time value the first time it is missing, as a
                    // side effect of serving the avatar.
                    if (!prefs.contains("show-date")) {
                        prefs.edit().putBoolean("show-date", prefs.getBoolean("show-time", true)).apply();
                    }

                    String name = prefs.getString("greeting-avatar-file", "");
                    // Only the currently configured avatar file can be requested, and its name
                    // must also pass AvatarStore.isValidFileName before a path is built.
                    if (!id.equals(name)) throw new InvalidRequestException();

                    File avatarDir = new File(context.getFilesDir(), "greeting-avatars");
                    File avatarFile = AvatarStore.isValidFileName(name) ? new File(avatarDir, name) : null;
                    if (avatarFile == null || !avatarFile.isFile()) throw new IOException("头像不可用");
                    toDraw = BitmapFactory.decodeFile(avatarFile.getPath());
                } else if ("cover".equals(type) || "icon".equals(type)) {
                    if (id.startsWith("quiet:")) {
                        if (!Arrays.asList("quiet:watch-tv", "quiet:desktop-settings").contains(id))
                            throw new InvalidRequestException();
                        String title = id.equals("quiet:watch-tv") ? "看电视" : "桌面设置";
                        toDraw = QuietTvUtils.createPreviewBitmap(context, title, id);
                    } else {
                        // App ids must pass CoverStore.isValidAppId before they reach the package
                        // manager. A package that is not installed throws NameNotFoundException,
                        // which becomes an IOException below.
                        if (!CoverStore.isValidAppId(id)) throw new InvalidRequestException();
                        PackageManager pm = context.getPackageManager();

                        // "icon" branch uses specific flags compared to "cover"
                        int flags = "icon".equals(type) ? 8704 : 0;
                        ApplicationInfo info = pm.getApplicationInfo(id, flags);

                        if ("cover".equals(type)) {
                            // Covers use the launcher entry when one resolves, and otherwise a
                            // fallback bitmap built from the application info.
                            ResolveInfo resolved = new LauncherResolver(context).findLauncherInfo(id);
                            toDraw = resolved == null
                                    ? ComponentChecker.createFallbackBitmap(context, id, info)
                                    : ComponentChecker.createBitmapFromInfo(context, resolved);
                        } else {
                            // Icon branch
                            Drawable drawable = info.loadIcon(pm);
                            // Icons are rendered onto a fixed 96 by 96 ARGB bitmap, so every icon
                            // has the same size whatever its drawable size.
                            Bitmap b = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(b);
                            drawable.setBounds(0, 0, 96, 96);
                            drawable.draw(canvas);
                            toDraw = b;
                        }
                    }
                } else {
                    throw new InvalidRequestException();
                }

                if (toDraw == null) throw new IOException("图片不可用");
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                if (!toDraw.compress(Bitmap.CompressFormat.PNG, 100, stream))
                    throw new IOException("图片不可用");
                pngBytes = stream.toByteArray();
            } catch (PackageManager.NameNotFoundException | OutOfMemoryError e) {
                throw new IOException("应用图片不可用", e);
            } finally {
                // Runs after compression, so the bitmap's pixel memory is freed whether encoding
                // worked or failed.
                if (toDraw != null) toDraw.recycle();
            }
            return pngBytes;
        } catch (Throwable t) {
            // Passes any failure on unchanged, including checked IOException and
            // InvalidRequestException, even though the method declares no exceptions.
            throw rethrow(t);
        }
    }

    /**
     * Each note must be non-blank and at most 2,000 characters, and one bad note rejects the whole
     * array. An empty array gives an empty read-only list.
     */
    public static List parseUpdateNotes(JSONArray jSONArray)
            throws IOException, JSONException {
        ArrayList notes = new ArrayList();
        for (int i = 0; i < jSONArray.length(); i++) {
            String string = jSONArray.getString(i);
            if (string.trim().isEmpty() || string.length() > 2000) {
                throw new IOException("Invalid update text");
            }
            notes.add(string);
        }
        return Collections.unmodifiableList(notes);
    }

    // Rethrows any throwable unchanged, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        // The cast to E is unchecked, so the throwable escapes as itself; the RuntimeException
        // return type only lets callers write "throw rethrow(t)".
        throw (E) thrown;
    }

    /**
     * Set once by getInstance and then returned on every later call.
     */
    public static PackageCatalog instance;
}
