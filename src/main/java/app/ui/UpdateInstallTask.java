/*
 * Background work for an app update; each outcome is posted back through the installer's main
 * handler. Mode 0 verifies the downloaded APK and resolves a cache directory for the legacy file
 * route. If that fails with directory_unavailable and the SDK allows it, mode 0 switches to a
 * package installer session and saves that choice in preferences. Any other mode only re-verifies
 * a cached APK and reports whether it can be used. IOException and RuntimeException are caught in
 * both modes and handed on, not thrown.
 */
package app.ui;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;

public final class UpdateInstallTask implements Runnable {
    public final int mode;
    public final UpdateManager installer;
    public final ApkMetadata update;

    public UpdateInstallTask(final UpdateManager installer, final ApkMetadata update, final int mode) {
        this.mode = mode;
        this.installer = installer;
        this.update = update;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                final UpdateManager installer = this.installer;
                final Context appContext = installer.appContext;
                // stage stays verify if verifyApk throws and becomes prepare afterwards, so the
                // posted task learns which step failed.
                String stage = "verify";
                DiagnosticLog2.logInfo("update.install.prepare", "attempt=" + installer.attemptId + " " + installer.describeUpdate(update));
                final String attempt = installer.attemptId;
                final String installRoute = installer.installRoute;
                final long startedAt = installer.installStartedAt;
                final String packageName = update.packageName;
                final UpdateManifest manifest = update.owner;
                // The begin log and a baseline readback are recorded before any check runs.
                QuietTvUtils.logInstallStage("online_update", attempt, installRoute, "begin", -1, startedAt, QuietTvUtils.describeTarget(packageName, manifest.versionName, update.versionCode, update.sha256, update.signerSha256), "");
                QuietTvUtils.logInstallReadback(installer.appContext, "online_update", installer.attemptId, installer.installRoute, update.packageName, manifest.versionName, update.versionCode, update.signerSha256, -1L, null, "baseline");
                // These stay null, -1 and null unless a step fills them. cacheDir is set on the
                // legacy route, sessionId on the session route and failure on any caught error;
                // all three go to DispatchTask.
                File cacheDir = null;
                int sessionId = -1;
                Exception failure = null;
                try {
                    UpdateInstaller.verifyApk(appContext, update, installer.apkFileFor(update));
                    stage = "prepare";
                    // sessionId is still -1 when the verified event is logged.
                    installer.logUpdateEvent(sessionId, "verified", "");
                    try {
                        cacheDir = UpdateInstaller.resolveCacheDir(appContext, update, installer.apkFileFor(update));
                    } catch (final UpdatePreparationException installError) {
                        // Fall back to a package installer session when the legacy file location is unavailable.
                        final int androidVersion = Build.VERSION.SDK_INT;
                        final String reason = installError.reason;
                        // Fallback needs both an SDK level that allows it and the reason
                        // directory_unavailable. Otherwise the original error is rethrown, and the
                        // outer catch stores it as failure.
                        if (!ComponentChecker.supportsSessionFallback(androidVersion)) {
                            throw installError;
                        }
                        if (!"directory_unavailable".equals(reason)) {
                            throw installError;
                        }
                        // The flag and the route are saved with apply before the session is
                        // written, so they stay set even if writeInstallSession throws.
                        installer.installFallback = true;
                        installer.installRoute = "session";
                        installer.prefs.edit().putBoolean("installFallback", true).putString("installRoute", installer.installRoute).apply();
                        DiagnosticLog2.logInfo("update.install.fallback", "attempt=" + installer.attemptId + " from=legacy_file to=session " + installError.describe());
                        // cacheDir stays null on this route. The returned session id is logged
                        // with the written event.
                        sessionId = AppHelpers.writeInstallSession(appContext, update, installer.apkFileFor(update), new InstallSessionStore(installer));
                        installer.logUpdateEvent(sessionId, "written", "fsync=true");
                    }
                } catch (final IOException | RuntimeException error) {
                    failure = error;
                }
                // This post happens in every case; on success failure is null and stage is
                // prepare.
                installer.mainHandler.post(new DispatchTask(installer, failure, stage, update, sessionId, cacheDir, 6));
                return;
            default:
                final UpdateManager installer2 = this.installer;
                final ApkMetadata update = this.update;
                boolean cachedUpdateReady;
                try {
                    // Any IOException or RuntimeException here is logged and reported as not ready
                    // instead of being thrown.
                    UpdateInstaller.verifyApk(installer2.appContext, update, installer2.apkFileFor(update));
                    cachedUpdateReady = true;
                } catch (IOException | RuntimeException e) {
                    DiagnosticLog2.logInfo("update.cached_apk.failed", AppHelpers.describeUpdateFailure("cached_apk", e));
                    cachedUpdateReady = false;
                }
                final UpdateManager owner = installer2;
                final boolean success = cachedUpdateReady;
                // The verdict is handed to the main handler rather than acted on here.
                owner.mainHandler.post(new LoadTask2(owner, update, success, 15));
        }
    }
}
