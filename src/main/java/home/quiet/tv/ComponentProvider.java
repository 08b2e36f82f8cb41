/*
 * Exposes component and wallpaper commands through ContentProvider.call to a small set of caller
 * uids. Each command acts through ComponentManager, QuietTvUtils, WallpaperStore or
 * RemoteNodeBridge and produces a status JSON. The wallpaper mode and app identity fields are
 * added to that JSON, which is returned Base64-encoded under "result". Any failure inside the
 * command comes back as an "error" string instead of an exception; the data methods all reject
 * use.
 */
package home.quiet.tv;

import app.components.ComponentManager;

import app.ui.WallpaperCatalog;
import core.WallpaperRefresher;
import app.ui.WallpaperStore;
import app.ui.QuietTvUtils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * 本机组件自控 Provider，仅 ADB、root 或本应用调用者可触达。
 */
public final class ComponentProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override
    public Bundle call(String method, String target, Bundle arguments) {
        int callerUid = Binder.getCallingUid();
        // Callers other than uid 2000, uid 0 or this app's own uid get a SecurityException, which
        // is thrown before the try block and so reaches the caller.
        if (callerUid != 2000 && callerUid != 0 && callerUid != android.os.Process.myUid()) {
            throw new SecurityException("ADB authorization required");
        }
        Context context;
        try {
            context = getContext();
            ComponentManager component = ComponentManager.getInstance(context);
            JSONObject state;
            if ("state".equals(method)) state = component.toStatusJson();
            else if ("download".equals(method)) {
                component.startDownload(target);
                state = component.toStatusJson();
            } else if ("cancel".equals(method)) {
                // Unsupported targets throw IllegalArgumentException, which the catch below turns
                // into the generic error message.
                if (!"weather".equals(target) && !"tailscale".equals(target)) {
                    throw new IllegalArgumentException();
                }
                component.cancelDownload(target);
                state = component.toStatusJson();
            } else if ("uninstall".equals(method)) {
                if (!"weather".equals(target)) {
                    throw new IllegalArgumentException();
                }
                QuietTvUtils.uninstallWeatherResource(context);
                state = component.toStatusJson();
            } else if ("wallpaper".equals(method)) {
                if (!"weather".equals(target) && !"fixed".equals(target)) {
                    throw new IllegalArgumentException();
                }
                WallpaperStore wallpaper = WallpaperStore.getInstance(context);
                WallpaperCatalog activeWallpaper = wallpaper.copyCatalog();
                // Example: switching to "fixed" while the current wallpaper is "daily" re-applies
                // lastFixed; in every other case the current wallpaper is kept.
                String fixedTarget = "fixed".equals(target) && "daily".equals(activeWallpaper.current)
                        ? activeWallpaper.lastFixed : activeWallpaper.current;
                wallpaper.applyMode(activeWallpaper.rotationMinutes, target, fixedTarget, activeWallpaper.weatherDayNight);
                WallpaperRefresher.get(context).refresh();
                state = component.toStatusJson();
            } else if (Arrays.asList("remote-state", "remote-start", "remote-pause",
                    "remote-login", "remote-offer").contains(method)) {
                if (Build.VERSION.SDK_INT < 26) throw new IOException("组网需要安卓8及以上系统");
                // Removing the 7-character "remote-" prefix passes the bare command, e.g.
                // "remote-start" becomes "start".
                state = RemoteNodeBridge.handleCommand(context, method.substring(7));
            } else {
                throw new IllegalArgumentException("Unsupported component action");
            }
            WallpaperCatalog wallpaper = WallpaperStore.getInstance(context).copyCatalog();
            // Priority: weather mode first, then a "daily" current wallpaper, then rotation;
            // anything else reports "fixed".
            state.put("wallMode", wallpaper.weather ? "weather" : "daily".equals(wallpaper.current) ? "daily"
                    : wallpaper.rotating ? "rotation" : "fixed");
            state.put("protocol", 1).put("packageName", context.getPackageName())
                    .put("uid", android.os.Process.myUid())
                    .put("versionCode", context.getPackageManager().getPackageInfo(
                            context.getPackageName(), 0).versionCode);
            Bundle result = new Bundle();
            // The JSON is encoded as UTF-8 and Base64 without line breaks, so the value stays on
            // one line.
            result.putString("result", Base64.encodeToString(
                    state.toString().getBytes("UTF-8"), Base64.NO_WRAP));
            return result;
        } catch (Exception e) {
            Bundle error = new Bundle();
            // Only IOException messages reach the caller; every other failure returns the same
            // generic message.
            error.putString("error", e instanceof IOException ? e.getMessage() : "组件操作未完成，请核对电视状态");
            return error;
        }
    }

    /**
     * The provider serves only call, so the table operations are unsupported and getType returns
     * null.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String where, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public Cursor query(Uri uri, String[] projection, String where, String[] arguments, String sort) { throw new UnsupportedOperationException(); }
    @Override public String getType(Uri uri) { return null; }
}
