package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static checks and small helpers shared by many screens: whether components and packages can be
 * used, install status texts, storage-access (SAF tree) grants, file-type guesses, icon bitmaps,
 * weather scene names, TLS factories, error summaries and the system-entry maintenance records.
 */
public final class ComponentChecker {
    /** System properties reported by the guard diagnostics. */
    public static final String[] keys = {"ro.product.brand", "ro.product.model", "ro.build.version.incremental",
            "persist.sys.boot.source", "ro.boot.bootreason", "sys.boot_completed", "persist.adb.tcp.port"};
    /** System entries the maintenance API may test, with the settings action each one opens. */
    public static final String[] ENTRIES = {"settings", "network", "bluetooth", "display", "sound", "apps", "date", "inputs"};
    /** The system-entry request being prepared; its title holds its status. */
    public static MaintenanceEntry activeRequest;

    private ComponentChecker() {}

    // ------------------------------------------------------------------ components and packages

    /** Saved id of a source-menu panel: its type and component. */
    public static String panelId(LaunchRecord record) {
        return record.session.type + ":" + record.component.flattenToString();
    }

    /**
     * Fingerprint of a source-menu panel: the build, the panel's intent and its package version,
     * so an update of either gives a new value.
     */
    public static String panelFingerprint(Context context, LaunchRecord record) {
        String packageName = record.component.getPackageName();
        String version;
        try {
            version = PackageVersions.packageFingerprint(context, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            version = packageName + ":missing";
        }
        return DeviceInputProfile.sha256Hex(Build.FINGERPRINT + "\n" + record.session.toIntent().setComponent(record.component).toUri(0)
                + "\n" + version);
    }

    public static ComponentInfo findComponent(Context context, ComponentName component) {
        if (component == null) return null;
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
        }
        try {
            return pm.getServiceInfo(component, 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
        }
        return null;
    }

    public static boolean isComponentEnabled(Context context, ComponentInfo info) {
        if (info == null) return false;
        int state;
        try {
            state = context.getPackageManager().getComponentEnabledSetting(new ComponentName(info.packageName, info.name));
        } catch (RuntimeException e) {
            return false;
        }
        boolean enabled = state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && info.enabled;
        return enabled && (info.applicationInfo == null || info.applicationInfo.enabled);
    }

    public static boolean isEnabled(Context context, ComponentInfo info) {
        return isComponentEnabled(context, info);
    }

    public static boolean isServiceEnabled(Context context, ServiceInfo info) {
        return isComponentEnabled(context, info);
    }

    /** Enabled and part of the system image. */
    public static boolean isSystemEnabled(Context context, ServiceInfo info) {
        return isComponentEnabled(context, info) && info.applicationInfo != null
                && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /** A service this app may bind: enabled, and exported without a permission or our own. */
    public static boolean isServiceCallable(Context context, ServiceInfo info) {
        if (!isComponentEnabled(context, info)) return false;
        boolean own = info.applicationInfo != null && info.applicationInfo.uid == context.getApplicationInfo().uid;
        return own || info.exported && (info.permission == null
                || context.checkCallingOrSelfPermission(info.permission) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean isComponentAvailable(Context context, ComponentName component) {
        return isComponentEnabled(context, findComponent(context, component));
    }

    public static boolean isAvailable(Context context, ComponentName component) {
        return isComponentAvailable(context, component);
    }

    public static boolean isComponentValid(Context context, ComponentName component) {
        return isComponentAvailable(context, component);
    }

    /** Available and startable from this app (exported, or our own). */
    public static boolean isComponentCallable(Context context, ComponentName component) {
        ComponentInfo info = findComponent(context, component);
        if (!isComponentEnabled(context, info)) return false;
        String permission = info instanceof ActivityInfo a ? a.permission : ((ServiceInfo) info).permission;
        return context.getPackageName().equals(info.packageName) || info.exported && (permission == null
                || context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean isCallable(Context context, ComponentName component) {
        return isComponentCallable(context, component);
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    /** Throws when {@code packageName} is not a valid, installed package. */
    public static void verifyPackage(Context context, String packageName) throws IOException {
        if (packageName == null || !packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+")) {
            throw new IOException("应用包名无效");
        }
        if (!isInstalled(context, packageName)) throw new IOException("应用已卸载或不可用");
    }

    public static void check(Context context, String packageName) throws IOException {
        verifyPackage(context, packageName);
    }

    public static void checkComponent(Context context, String packageName) throws IOException {
        verifyPackage(context, packageName);
    }

    /** A library path: relative, without "..", of safe characters. */
    public static boolean check(String libraryPath) {
        return libraryPath != null && !libraryPath.isEmpty() && !libraryPath.startsWith("/")
                && !libraryPath.contains("..") && libraryPath.matches("[A-Za-z0-9._/-]+");
    }

    /** Home items are a package name or a "quiet:" id. */
    public static void checkItemId(Context context, String itemId) throws IOException {
        if (itemId == null || !(DesktopBackup.QUIET_APP_ID.matcher(itemId).matches()
                || itemId.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+"))) {
            throw new IOException("桌面项目无效");
        }
    }

    /** This app itself and the system UI never appear in the app lists. */
    public static boolean isExcluded(Context context, String packageName) {
        return packageName == null || packageName.equals(context.getPackageName())
                || "com.android.systemui".equals(packageName) || "android".equals(packageName);
    }

    public static boolean isExcludedPackage(Context context, String packageName) {
        return isExcluded(context, packageName);
    }

    /** Hidden from home by the user (dock prefs "hidden-apps", a JSON object of ids). */
    public static boolean isPackageHidden(Context context, String packageName) {
        String hidden = context.getSharedPreferences("dock", 0).getString("hidden-apps", "{}");
        try {
            return new JSONObject(hidden).has(packageName);
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Apps whose entries may not be changed: this app and missing packages. A disabled app stays
     * open to page 0's actions, so that it can be enabled again.
     */
    public static boolean isRestricted(Context context, String packageName) {
        if (isExcluded(context, packageName)) return true;
        try {
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.MATCH_DISABLED_COMPONENTS);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    /** Covers belong to apps that may be changed and are enabled. */
    public static boolean isCoverAllowed(Context context, String packageName) {
        try {
            return !isRestricted(context, packageName) && context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isCoverEditable(Context context, String packageName) {
        return isCoverAllowed(context, packageName);
    }

    /** Checks that the app's cover may be reset before its custom cover is removed. */
    public static void resetCover(Context context, String packageName) throws IOException {
        if (!isCoverAllowed(context, packageName) && !DesktopBackup.QUIET_APP_ID.matcher(packageName).matches()) {
            throw new IOException("该应用不支持更换封面");
        }
    }

    public static String getDefaultHome(Context context) {
        ResolveInfo info = context.getPackageManager().resolveActivity(DesktopBackupManager.homeIntent(),
                PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName)) return "";
        return new ComponentName(info.activityInfo.packageName, info.activityInfo.name).flattenToString();
    }

    /** Components picked by a selector among the installed MAIN activities (flattened names). */
    public static ArrayList<String> listComponents(ComponentSelector selector) {
        Context context = ProbeDiagnostics.appContext;
        ArrayList<String> components = new ArrayList<>();
        if (context == null) return components;
        PackageManager pm = context.getPackageManager();
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN), 0)) {
            if (info.activityInfo == null) continue;
            String flat = new ComponentName(info.activityInfo.packageName, info.activityInfo.name).flattenToString();
            if (selector.accepts(info.activityInfo) && !components.contains(flat)) components.add(flat);
        }
        return components;
    }

    /** The vendor boot page (the activity for the Skyworth boot-guide action), or "". */
    public static String bootComponent(Context context) {
        Intent intent = new Intent("com.skyworth.noriceguide.show").addCategory(Intent.CATEGORY_DEFAULT);
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo != null && !context.getPackageName().equals(info.activityInfo.packageName)) {
                return new ComponentName(info.activityInfo.packageName, info.activityInfo.name).flattenToString();
            }
        }
        return "";
    }

    /** The HOME recorded by the guard. */
    public static String getSavedHome(Context context) {
        return context.getSharedPreferences("home-guard", 0).getString("home", "");
    }

    // ---------------------------------------------------------------------------------- install

    public static boolean isSessionInstallSupported(int sdk) {
        return sdk >= 21;
    }

    public static boolean supportsSessionInstall(int sdk) {
        return isSessionInstallSupported(sdk);
    }

    /** Before Android 10 the file install (ACTION_INSTALL_PACKAGE) remains as a fallback. */
    public static boolean supportsSessionFallback(int sdk) {
        return sdk >= 21 && sdk < 29;
    }

    /** Read-back of the installed package after install (PackageInfo of an archive). */
    public static boolean supportsInstallCheck(int sdk) {
        return sdk >= 21;
    }

    public static String classifyInstallStatus(int status, int legacyStatus, String message) {
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS: return "success";
            case PackageInstaller.STATUS_FAILURE_ABORTED: return "aborted";
            case PackageInstaller.STATUS_FAILURE_BLOCKED: return "blocked";
            case PackageInstaller.STATUS_FAILURE_CONFLICT: return "conflict";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: return "incompatible";
            case PackageInstaller.STATUS_FAILURE_INVALID: return "invalid";
            case PackageInstaller.STATUS_FAILURE_STORAGE: return "storage";
            default:
                String platform = describePlatformReason(message, legacyStatus);
                return "unknown".equals(platform) ? "failure" : platform;
        }
    }

    /** The platform's legacy install code (or its name in the message) as a reason, or "unknown". */
    public static String describePlatformReason(String message, int legacyStatus) {
        String text = message == null ? "" : message;
        if (legacyStatus == -1 || text.contains("INSTALL_FAILED_ALREADY_EXISTS")) return "already_exists";
        if (legacyStatus == -4 || text.contains("INSTALL_FAILED_INSUFFICIENT_STORAGE")) return "storage";
        if (legacyStatus == -7 || text.contains("INSTALL_FAILED_UPDATE_INCOMPATIBLE")) return "signature_mismatch";
        if (legacyStatus == -25 || text.contains("INSTALL_FAILED_VERSION_DOWNGRADE")) return "downgrade";
        if (legacyStatus == -16 || text.contains("INSTALL_FAILED_CPU_ABI_INCOMPATIBLE")) return "abi_incompatible";
        if (legacyStatus == -12 || text.contains("INSTALL_FAILED_OLDER_SDK")) return "older_sdk";
        if (legacyStatus == -2 || text.contains("INSTALL_FAILED_INVALID_APK")) return "invalid_apk";
        if (legacyStatus == -115 || text.contains("INSTALL_FAILED_ABORTED")) return "aborted";
        if (text.contains("INSTALL_PARSE_FAILED")) return "parse_failed";
        return "unknown";
    }

    public static String platformReason(String message, int legacyStatus) {
        return describePlatformReason(message, legacyStatus);
    }

    public static String describeLegacyStatus(int status, int legacyStatus, String message) {
        return status == PackageInstaller.STATUS_SUCCESS ? "success" : describePlatformReason(message, legacyStatus);
    }

    public static String failureMessage(String reason) {
        switch (reason == null ? "" : reason) {
            case "aborted": return "安装已取消";
            case "blocked": return "系统阻止了安装";
            case "conflict": case "already_exists": case "signature_mismatch": return "与已安装的版本冲突";
            case "incompatible": case "abi_incompatible": case "older_sdk": return "此安装包与电视不兼容";
            case "invalid": case "invalid_apk": case "parse_failed": return "安装包无效或已损坏";
            case "storage": return "存储空间不足";
            case "downgrade": return "不能安装更旧的版本";
            default: return "安装失败，请重试";
        }
    }

    public static String reasonCode(Exception error) {
        if (error instanceof SecurityException) return "permission";
        if (error instanceof java.io.FileNotFoundException) return "file_missing";
        if (error instanceof java.io.InterruptedIOException) return "cancelled";
        if (error instanceof IOException && String.valueOf(error.getMessage()).contains("space")) return "storage";
        return error instanceof IOException ? "io" : "failure";
    }

    public static String describeReason(String code) {
        switch (code == null ? "" : code) {
            case "permission": return "没有安装权限，请在系统设置中允许";
            case "file_missing": return "安装文件不存在";
            case "cancelled": return "已取消";
            case "io": return "读取安装文件失败";
            default: return failureMessage(code);
        }
    }

    // ------------------------------------------------------------------------ error summaries

    /** Class name and a short message, for logs. Digits of addresses are left; paths are cut. */
    public static String summarize(Throwable error) {
        if (error == null) return "none";
        String message = error.getMessage();
        if (message != null) {
            message = message.replaceAll("/[^ ]*/", "…/");
            if (message.length() > 120) message = message.substring(0, 120);
        }
        return "error=" + error.getClass().getSimpleName() + (message == null ? "" : " message=" + message);
    }

    public static String describe(Exception error) {
        return summarize(error);
    }

    public static String describeError(Exception error) {
        return summarize(error);
    }

    public static String describeException(Exception error) {
        Throwable cause = error.getCause();
        return summarize(error) + (cause == null ? "" : " cause=" + cause.getClass().getSimpleName());
    }

    public static void logStorageCheck(String area, String stage, long required, long usable, long free,
                                       long total, long reserve, long size) {
        DiagnosticLog2.logInfo("storage.check", "area=" + area + " stage=" + stage + " required=" + required
                + " usable=" + usable + " free=" + free + " total=" + total + " reserve=" + reserve + " size=" + size);
    }

    public static String readProperty(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** A system setting's value for takeover evidence ("global:name", "secure:name" or "system:name"). */
    public static String currentValue(String key) {
        if (key == null) return null;
        if (key.startsWith("prop:") || key.startsWith("persist.") || key.startsWith("ro.")) {
            return readProperty(key.startsWith("prop:") ? key.substring(5) : key);
        }
        Context context = ProbeDiagnostics.appContext;
        if (context == null) return null;
        int colon = key.indexOf(':');
        String table = colon < 0 ? "global" : key.substring(0, colon);
        String name = colon < 0 ? key : key.substring(colon + 1);
        try {
            switch (table) {
                case "secure": return Settings.Secure.getString(context.getContentResolver(), name);
                case "system": return Settings.System.getString(context.getContentResolver(), name);
                default: return Settings.Global.getString(context.getContentResolver(), name);
            }
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A TCP port number 1..65535 in decimal. */
    public static boolean isValidPort(String value) {
        if (value == null || !value.matches("[0-9]{1,5}")) return false;
        int port = Integer.parseInt(value);
        return port >= 1 && port <= 65535;
    }

    // ------------------------------------------------------------------------------- TLS

    public static UpdateRecord buildAppSocketFactory(Context context) {
        return new UpdateRecord(defaultFactory());
    }

    public static UpdateRecord trustedSocketFactory(Context context) {
        return new UpdateRecord(defaultFactory());
    }

    public static SSLSocketFactory defaultFactory() {
        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, null, null);
            return tls.getSocketFactory();
        } catch (Exception e) {
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
    }

    /** Which TLS versions and cipher suites a factory's sockets enable. */
    public static String probeTls(SSLSocketFactory factory) throws IOException {
        try (SSLSocket socket = (SSLSocket) factory.createSocket()) {
            return "protocols=" + String.join(",", socket.getEnabledProtocols())
                    + " suites=" + socket.getEnabledCipherSuites().length;
        }
    }

    // --------------------------------------------------------------------- storage access (SAF)

    public static boolean isTreeUri(Uri uri) {
        if (uri == null) return false;
        java.util.List<String> segments = uri.getPathSegments();
        return "content".equals(uri.getScheme()) && segments.size() >= 2 && "tree".equals(segments.get(0));
    }

    public static boolean isTreeUriValid(Uri uri) {
        return isTreeUri(uri) && uri.getAuthority() != null && !uri.getAuthority().isEmpty();
    }

    public static Uri rootDocumentUri(Uri tree) {
        return DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
    }

    public static Uri getTreeRootDocument(Uri tree) {
        return rootDocumentUri(tree);
    }

    public static Uri toDocumentUri(Uri tree) {
        return rootDocumentUri(tree);
    }

    public static Uri displayPathOf(Uri tree) {
        return rootDocumentUri(tree);
    }

    /** The tree's document id ("primary:Movies"), used as its readable name. */
    public static String pathOf(Uri tree) {
        return DocumentsContract.getTreeDocumentId(tree);
    }

    public static boolean hasTreePermission(Context context, Uri tree) {
        if (tree == null) return false;
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(tree) && permission.isReadPermission()) return true;
        }
        return false;
    }

    public static boolean hasUriPermission(Context context, Uri tree) {
        return hasTreePermission(context, tree);
    }

    public static boolean isAccessible(Context context, Uri tree) {
        return hasTreePermission(context, tree);
    }

    public static SharedPreferences treePrefs(Context context) {
        return context.getSharedPreferences("file-transfer-local-directories", 0);
    }

    public static Uri getSavedTreeUri(Context context, boolean main) {
        String saved = treePrefs(context).getString(main ? "main" : "usb", "");
        return saved.isEmpty() ? null : Uri.parse(saved);
    }

    public static Uri pickTreeUri(Context context, boolean wholeStorage) {
        return getSavedTreeUri(context, wholeStorage);
    }

    public static Uri findRoot(Context context, boolean usb) {
        return getSavedTreeUri(context, !usb);
    }

    /** Keeps the read grant of a picked tree and remembers it as the main or USB root. */
    public static void persistPermission(Context context, boolean main, Uri tree, int flags) throws java.io.IOException {
        int mode = flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        context.getContentResolver().takePersistableUriPermission(tree, mode == 0 ? Intent.FLAG_GRANT_READ_URI_PERMISSION : mode);
        // Callers show the message of this exception when the grant could not be recorded.
        if (!treePrefs(context).edit().putString(main ? "main" : "usb", tree.toString()).commit()) {
            throw new java.io.IOException("目录授权未保存，请重新授权");
        }
    }

    public static void persistTreePermission(Context context, boolean main, Uri tree, int flags) throws java.io.IOException {
        persistPermission(context, main, tree, flags);
    }

    public static boolean persistTreeAccess(Context context, Uri tree) {
        try {
            context.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return hasTreePermission(context, tree);
        } catch (SecurityException e) {
            return false;
        }
    }

    /** Children of a document in a granted tree. */
    public static ArrayList<FileEntry> listDocumentEntries(Context context, Uri tree, Uri document) throws IOException {
        ArrayList<FileEntry> entries = new ArrayList<>();
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getDocumentId(document));
        String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE};
        try (Cursor cursor = context.getContentResolver().query(children, columns, null, null, null)) {
            if (cursor == null) throw new IOException("目录无法读取");
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                boolean directory = DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(3));
                entries.add(new FileEntry(cursor.getString(1), cursor.isNull(2) ? 0L : cursor.getLong(2), directory,
                        DocumentsContract.buildDocumentUriUsingTree(tree, id), null));
            }
        } catch (SecurityException e) {
            throw new IOException("目录授权已失效", e);
        }
        return entries;
    }

    /** Children of the tree's document {@code documentId} (or of its root). */
    public static ArrayList listChildren(Context context, Uri tree, String documentId) throws IOException {
        Uri document = documentId == null || documentId.isEmpty() || documentId.equals(pathOf(tree))
                ? rootDocumentUri(tree) : DocumentsContract.buildDocumentUriUsingTree(tree, documentId);
        return listDocumentEntries(context, tree, document);
    }

    /** Lists a folder the phone opened again, given the document URI it was listed under. */
    public static ArrayList listChildren(Context context, Uri tree, Uri document) throws IOException {
        return listDocumentEntries(context, tree, document);
    }

    // ------------------------------------------------------------------------------ file types

    public static String extensionOf(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static boolean isVideoName(String name) {
        return Arrays.asList("mp4", "m4v", "mkv", "webm", "3gp", "mov", "ts").contains(extensionOf(name));
    }

    public static boolean isImageName(String name) {
        return Arrays.asList("jpg", "jpeg", "png", "webp", "gif", "bmp").contains(extensionOf(name));
    }

    public static boolean isMediaName(String name) {
        return isVideoName(name) || isImageName(name);
    }

    public static boolean isVideoType(String name, String mimeType) {
        return mimeType != null && mimeType.startsWith("video/") || mimeType == null && isVideoName(name);
    }

    public static boolean isVideo(String name, String mimeType) {
        return isVideoType(name, mimeType);
    }

    public static String resolveMime(String name, String declared) {
        if (declared != null && !declared.isEmpty() && !"application/octet-stream".equals(declared)) return declared;
        switch (extensionOf(name)) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "webp": return "image/webp";
            case "gif": return "image/gif";
            case "bmp": return "image/bmp";
            case "mp4": case "m4v": return "video/mp4";
            case "mkv": return "video/x-matroska";
            case "webm": return "video/webm";
            case "3gp": return "video/3gpp";
            case "mov": return "video/quicktime";
            case "ts": return "video/mp2t";
            case "apk": return "application/vnd.android.package-archive";
            default: return "application/octet-stream";
        }
    }

    /** Copies exactly {@code requiredBytes} and checks the SHA-256 (hex) of what was copied. */
    public static void copyVerified(InputStream input, OutputStream output, long requiredBytes, String expectedHash) throws IOException {
        MessageDigest digest = DesktopBackup.sha256Digest();
        byte[] buffer = new byte[65536];
        long copied = 0L;
        int n;
        while ((n = input.read(buffer)) != -1) {
            if (copied + n > requiredBytes) throw new IOException("文件大小与清单不一致");
            output.write(buffer, 0, n);
            digest.update(buffer, 0, n);
            copied += n;
        }
        if (copied != requiredBytes) throw new IOException("文件不完整");
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format("%02x", b & 0xff));
        if (!hex.toString().equalsIgnoreCase(expectedHash)) throw new IntegrityException();
    }

    // ----------------------------------------------------------------------------------- icons

    public static Bitmap toBitmap(Drawable drawable, int size) {
        if (drawable instanceof BitmapDrawable bitmapDrawable && bitmapDrawable.getBitmap() != null) {
            return bitmapDrawable.getBitmap();
        }
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : size;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : size;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The banner (TV) or icon of a launcher activity. */
    public static Bitmap loadIcon(Context context, ResolveInfo info) {
        PackageManager pm = context.getPackageManager();
        Drawable banner = info.activityInfo == null ? null : info.activityInfo.loadBanner(pm);
        return toBitmap(banner != null ? banner : info.loadIcon(pm), 128);
    }

    public static Bitmap createBitmapFromInfo(Context context, ResolveInfo info) {
        return loadIcon(context, info);
    }

    public static Bitmap createFallbackBitmap(Context context, String id, ApplicationInfo info) {
        return toBitmap(info.loadIcon(context.getPackageManager()), 128);
    }

    public static Bitmap loadAppIcon(Context context, String packageName, ApplicationInfo info) {
        return createFallbackBitmap(context, packageName, info);
    }

    public static File iconCacheDir(Context context) {
        return new File(context.getFilesDir(), "icon-cache");
    }

    /** A replaced icon stored in the icon cache under {@code iconName} (null when absent). */
    public static Bitmap loadIconBitmap(Context context, String iconName) {
        if (iconName == null || !check(iconName)) return null;
        File file = new File(iconCacheDir(context), iconName);
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /** A downloaded icon-library image for an app (null when not downloaded yet). */
    public static Bitmap loadRemoteIcon(Context context, String packageName, String activityName, String base,
                                        String variant, String style, int size) throws IOException {
        String name = base + "/" + variant + "/" + style + "/" + packageName + (activityName == null ? "" : "_" + activityName) + ".png";
        Bitmap bitmap = loadIconBitmap(context, name);
        return bitmap == null || bitmap.getWidth() == size ? bitmap : Bitmap.createScaledBitmap(bitmap, size, size, true);
    }

    public static void clearIconCache(Context context, String key) {
        File[] files = iconCacheDir(context).listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.getName().startsWith(key)) file.delete();
        }
    }

    /** Identifies the app's own icon: package, activity, version and update time. */
    public static String originalIconFingerprint(Context context, String packageName, String name) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            String source = packageName + "\n" + name + "\n" + info.versionCode + "\n" + info.lastUpdateTime;
            return DesktopBackup.sha256Hex(source.getBytes("UTF-8"));
        } catch (PackageManager.NameNotFoundException | IOException e) {
            return "";
        }
    }

    /**
     * The cover for an app that keeps its own icon in an icon batch: the app's icon framed in the
     * plan's shape and form (shape "circle" or "square" at 512 px), or for rectangles centred on a
     * 720 x 405 cover whose background takes the framed icon's edge colour unless the form is
     * transparent. Written as PNG to file; the style has no say over the app's own art.
     */
    public static void generateOriginalIcon(Context context, String packageName, String name, String style,
                                            String shape, String form, File file, DownloadHandle token) throws IOException {
        token.throwIfCanceled();
        Drawable icon;
        try {
            icon = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(name + " 已卸载", e);
        }
        Bitmap source = toBitmap(icon, 512);
        boolean rectangle = "rectangle".equals(shape);
        Bitmap framed = QuietTvUtils.frameBitmap(source, rectangle ? "square" : shape, form, rectangle ? 405 : 512);
        Bitmap cover = framed;
        if (rectangle) {
            cover = Bitmap.createBitmap(720, 405, Bitmap.Config.ARGB_8888);
            if (!"transparent".equals(form)) cover.eraseColor(framed.getPixel(0, 0));
            new Canvas(cover).drawBitmap(framed, (720 - framed.getWidth()) / 2f, (405 - framed.getHeight()) / 2f, null);
            framed.recycle();
        }
        try {
            token.throwIfCanceled();
            QuietTvUtils.writePng(cover, file);
        } finally {
            cover.recycle();
        }
    }

    // ------------------------------------------------------------------------- weather scenes

    /** A weather scene from an icon code (QWeather numbering) or the weather text. */
    public static String sceneOf(String weather, String icon) {
        int code;
        try {
            code = Integer.parseInt(icon == null ? "" : icon);
        } catch (NumberFormatException e) {
            code = 999;
        }
        String text = weather == null ? "" : weather;
        if (code >= 302 && code <= 304 || text.contains("雷")) return "thunder";
        if (code >= 300 && code < 400 || text.contains("雨")) return "rain";
        if (code >= 400 && code < 500 || text.contains("雪")) return "snow";
        if (code >= 500 && code < 600 || text.contains("雾") || text.contains("霾")) return "fog";
        if (code == 104 || code == 154 || text.contains("阴")) return "overcast";
        if (code >= 101 && code <= 103 || code >= 151 && code <= 153 || text.contains("云")) return "cloudy";
        if (code == 100 || code == 150 || text.contains("晴")) return "clear";
        return "unknown";
    }

    public static String weatherCategory(String weather, String icon) {
        return sceneOf(weather, icon);
    }

    public static String resolveEffect(String weather, String icon) {
        return sceneOf(weather, icon);
    }

    public static String sceneLabel(String scene, boolean chinese) {
        switch (scene) {
            case "thunder": return chinese ? "雷雨" : "Thunder";
            case "rain": return chinese ? "下雨" : "Rain";
            case "snow": return chinese ? "下雪" : "Snow";
            case "fog": return chinese ? "雾霾" : "Fog";
            case "overcast": return chinese ? "阴天" : "Overcast";
            case "cloudy": return chinese ? "多云" : "Cloudy";
            case "clear": return chinese ? "晴天" : "Clear";
            default: return chinese ? "未知" : "Unknown";
        }
    }

    public static String categoryLabel(String category, boolean chinese) {
        return sceneLabel(category, chinese);
    }

    // --------------------------------------------------------- system entries (maintenance API)

    public static void validateEntry(String entry) {
        if (entry == null || !Arrays.asList(ENTRIES).contains(entry)) throw new IllegalArgumentException("不支持的系统入口");
    }

    public static void unsupportedEntry() {
        throw new IllegalArgumentException("不支持的系统入口操作");
    }

    /** The settings action behind an entry kind. */
    public static String resolveAction(String kind) {
        switch (kind == null ? "" : kind) {
            case "network": return Settings.ACTION_WIFI_SETTINGS;
            case "bluetooth": return Settings.ACTION_BLUETOOTH_SETTINGS;
            case "display": return Settings.ACTION_DISPLAY_SETTINGS;
            case "sound": return Settings.ACTION_SOUND_SETTINGS;
            case "apps": return Settings.ACTION_APPLICATION_SETTINGS;
            case "date": return Settings.ACTION_DATE_SETTINGS;
            default: return Settings.ACTION_SETTINGS;
        }
    }

    public static SharedPreferences entryPrefs(Context context) {
        return context.getSharedPreferences("system-entry-maintenance", Context.MODE_PRIVATE);
    }

    /** Forgets an entry request that was last updated more than two minutes ago. */
    public static synchronized void expireStale() {
        if (activeRequest != null && System.currentTimeMillis() - activeRequest.updatedAt > 120_000L) activeRequest = null;
    }

    /** Records the outcome of an entry request: its status, the reason and when. */
    public static synchronized void updateStatus(MaintenanceEntry item, String status, String reason) {
        item.title = status;
        item.source = reason;
        item.updatedAt = System.currentTimeMillis();
        Context context = ProbeDiagnostics.appContext;
        if (context != null && item.kind != null) {
            entryPrefs(context).edit().putString(item.kind + ".status", status).putString(item.kind + ".reason", reason).apply();
        }
        DiagnosticLog2.logInfo("system_entry.status", "entry=" + item.kind + " status=" + status + " reason=" + reason);
    }

    /** Records a test of {@code entry} with a candidate component; the PC confirms the result later. */
    public static void runEntryTest(Context context, String entry, String candidate, String scope) {
        ComponentName component = candidate == null ? null : ComponentName.unflattenFromString(candidate);
        if (component != null && !isComponentCallable(context, component)) throw new IllegalStateException("候选入口不可用");
        Intent intent = component != null ? new Intent().setComponent(component) : new Intent(resolveAction(entry));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String request = java.util.UUID.randomUUID().toString();
        entryPrefs(context).edit().putString(entry + ".request", request)
                .putString(entry + ".candidate", candidate == null ? "" : candidate)
                .putString(entry + ".scope", scope == null ? "" : scope)
                .putString(entry + ".status", "DISPATCHED_UNVERIFIED").commit();
        context.startActivity(intent);
    }

    /** The PC reports whether the tested entry worked; a working one is remembered. */
    public static void confirmEntry(Context context, String entry, String request, boolean worked, String source) {
        SharedPreferences prefs = entryPrefs(context);
        if (request == null || !request.equals(prefs.getString(entry + ".request", null))) {
            throw new IllegalStateException("入口测试记录已变化");
        }
        SharedPreferences.Editor edit = prefs.edit().putString(entry + ".status", worked ? "CONFIRMED" : "FAILED")
                .putString(entry + ".source", source == null ? "" : source).remove(entry + ".request");
        if (worked) edit.putString(entry + ".remembered", prefs.getString(entry + ".candidate", ""));
        edit.commit();
    }

    public static JSONObject describeEntry(Context context, String entry) throws JSONException {
        SharedPreferences prefs = entryPrefs(context);
        return new JSONObject().put("entry", entry).put("action", resolveAction(entry))
                .put("status", prefs.getString(entry + ".status", "IDLE"))
                .put("request", prefs.getString(entry + ".request", ""))
                .put("candidate", prefs.getString(entry + ".candidate", ""))
                .put("remembered", prefs.getString(entry + ".remembered", ""));
    }

    // ---------------------------------------------------------------- input panel launch records

    public static String describeIdentity(LaunchRecord record) {
        return record.component != null ? record.component.flattenToShortString() : "input:" + record.session.component;
    }

    public static String describeScope(Context context, LaunchRecord record) {
        return record.component != null && context.getPackageName().equals(record.component.getPackageName()) ? "app" : "system";
    }

    public static boolean isRemembered(Context context, LaunchRecord record) {
        return describeIdentity(record).equals(entryPrefs(context).getString("inputs.remembered", ""));
    }

    public static boolean isResolved(Context context, LaunchRecord record) {
        return record.component == null || isComponentCallable(context, record.component);
    }

    /**
     * Streams a wallpaper video to the phone preview: the whole file (200), or the one
     * "bytes=start-end" range the player asks for (206, Content-Range), headers only for HEAD.
     * The body stops with an IOException once the phone session (guard) is no longer valid.
     */
    public static fi.iki.elonen.NanoHTTPD.Response serveVideo(app.components.DownloadProgressListener video,
            String range, boolean head, Condition2 guard) throws IOException {
        InputStream input = (InputStream) video.key;
        long total = video.checkpoint;
        String mime = (String) video.INSTANCE;
        long start = 0, end = total - 1;
        boolean partial = false;
        if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
            String[] bounds = range.substring(6).trim().split("-", 2);
            try {
                if (bounds[0].isEmpty()) {
                    start = Math.max(0, total - Long.parseLong(bounds[1]));
                } else {
                    start = Long.parseLong(bounds[0]);
                    if (bounds.length > 1 && !bounds[1].isEmpty()) end = Math.min(end, Long.parseLong(bounds[1]));
                }
                partial = true;
            } catch (NumberFormatException ignored) {
                start = 0;
                end = total - 1;
            }
        }
        if (partial && (start > end || start >= total)) {
            input.close();
            fi.iki.elonen.NanoHTTPD.Response refused = fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(
                    fi.iki.elonen.NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
            refused.addHeader("Content-Range", "bytes */" + total);
            return refused;
        }
        long length = end - start + 1;
        InputStream body;
        if (head) {
            input.close();
            body = new java.io.ByteArrayInputStream(new byte[0]);
        } else {
            try {
                for (long skipped = 0; skipped < start; ) {
                    long step = input.skip(start - skipped);
                    if (step <= 0) throw new IOException("视频读取失败");
                    skipped += step;
                }
            } catch (IOException e) {
                try {
                    input.close();
                } catch (IOException suppressed) {
                    e.addSuppressed(suppressed);
                }
                throw e;
            }
            body = new java.io.FilterInputStream(input) {
                @Override public int read() throws IOException {
                    if (!guard.isAvailable()) throw new IOException("连接已结束");
                    return super.read();
                }
                @Override public int read(byte[] buffer, int offset, int count) throws IOException {
                    if (!guard.isAvailable()) throw new IOException("连接已结束");
                    return super.read(buffer, offset, count);
                }
            };
        }
        fi.iki.elonen.NanoHTTPD.Response response = fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(
                partial ? fi.iki.elonen.NanoHTTPD.Response.Status.PARTIAL_CONTENT : fi.iki.elonen.NanoHTTPD.Response.Status.OK,
                mime, body, length);
        response.addHeader("Accept-Ranges", "bytes");
        if (partial) response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + total);
        return response;
    }
}
