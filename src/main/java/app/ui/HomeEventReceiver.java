/*
 * Forwards system broadcasts to the HomeActivity it holds, choosing its behavior by the kind given
 * at construction. Kind 0 calls recreateIfUnlocked, 1 handles screen and clock broadcasts, and 2
 * handles package changes. Any other value calls refreshNetworkStatus. For a real uninstall, kind
 * 2 also deletes the stored dock, preference, hidden-app and cover data for that package before
 * the activity refreshes.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.action.FlipSoundPlayer;

import home.quiet.tv.HomeActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class HomeEventReceiver extends BroadcastReceiver {
    /**
     * Selects the branch in onReceive; any value other than 0, 1 or 2 takes the default branch.
     */
    public final int kind;
    public final HomeActivity home;

    public HomeEventReceiver(HomeActivity home, int kind) {
        this.kind = kind;
        this.home = home;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0: {
                HomeActivity activity = this.home;
                WeakReference activeInstance = HomeActivity.activeInstance;
                activity.recreateIfUnlocked();
                return;
            }
            case 1: {
                HomeActivity activity = this.home;
                if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                    // Screen off deactivates the layout and resets transient state, and skips
                    // every refresh below.
                    activity.homeLayout.setActive(false);
                    activity.resetTransient(false);
                } else {
                    if ("android.intent.action.SCREEN_ON".equals(intent.getAction())) {
                        // When the screen comes on, the layout becomes active only if the activity
                        // is resumed. Other actions leave it as it is.
                        activity.homeLayout.setActive(activity.resumed);
                    }
                    WeakReference activeInstance = HomeActivity.activeInstance;
                    activity.refreshChrome();
                    // On every non-screen-off action except TIME_TICK, when a screensaver
                    // controller exists, its digits are redrawn, any playing flip sound is stopped
                    // and it ticks.
                    if (activity.remoteKeys != null && !"android.intent.action.TIME_TICK".equals(intent.getAction())) {
                        ScreensaverController controller = activity.remoteKeys;
                        controller.view.digitView.update();
                        FlipSoundPlayer actionQueue = controller.flipSound;
                        if (actionQueue != null) {
                            actionQueue.stopCurrent();
                        }
                        controller.tick();
                    }
                    WallpaperScreen launcherView = activity.launcherView;
                    if (launcherView != null) {
                        launcherView.playbackController.refresh();
                    }
                }
                return;
            }
            case 2: {
                // A removal that is part of a replace (REPLACING true) is ignored entirely. Any
                // other package action reaches the refresh steps below.
                if (!"android.intent.action.PACKAGE_REMOVED".equals(intent.getAction()) || !intent.getBooleanExtra("android.intent.extra.REPLACING", false)) {
                    // Per-package cleanup runs only for a real removal with a data URI. For
                    // "package:" URIs the scheme-specific part is the package name.
                    if ("android.intent.action.PACKAGE_REMOVED".equals(intent.getAction()) && !intent.getBooleanExtra("android.intent.extra.REPLACING", false) && intent.getData() != null) {
                        String packageName = intent.getData().getSchemeSpecificPart();
                        ChildModeStore childModeStore = new ChildModeStore(context, 2);
                        ArrayList<String> dockPackages = childModeStore.loadDockPackages();
                        // The dock is rewritten only when the package was actually in it.
                        if (dockPackages.remove(packageName)) {
                            childModeStore.saveDock(dockPackages);
                        }
                        new HomePrefs(context, 0).removePackage(packageName);
                        SharedPreferences dockPreferences = context.getSharedPreferences("dock", 0);
                        try {
                            // Hidden apps are a JSON object keyed by package name, defaulting to
                            // "{}". Malformed stored JSON throws IllegalStateException out of
                            // onReceive.
                            JSONObject hiddenApps = new JSONObject(dockPreferences.getString("hidden-apps", "{}"));
                            if (hiddenApps.has(packageName)) {
                                hiddenApps.remove(packageName);
                                dockPreferences.edit().putString("hidden-apps", hiddenApps.toString()).apply();
                            }
                        } catch (JSONException e) {
                            throw new IllegalStateException("无法读取隐藏应用", e);
                        }
                        try {
                            CoverStore.getInstance(context).removeCover(packageName);
                        } catch (IOException unused) {
                            // A failed cover deletion is only logged, so the remaining refresh
                            // still runs.
                            Log.w("QuietTV", "Cover cleanup deferred");
                        }
                    }
                    HomeActivity activity = this.home;
                    WeakReference activeInstance = HomeActivity.activeInstance;
                    activity.commitMoveMode();
                    // Counted on every handled package change, but the catalog reloads only when
                    // the activity is resumed.
                    this.home.packageChanges++;
                    HomeActivity resumedActivity = this.home;
                    if (resumedActivity.resumed) {
                        resumedActivity.loadCatalog("package");
                    }
                }
                return;
            }
            default: {
                HomeActivity activity = this.home;
                WeakReference activeInstance = HomeActivity.activeInstance;
                activity.refreshNetworkStatus();
                return;
            }
        }
    }
}
