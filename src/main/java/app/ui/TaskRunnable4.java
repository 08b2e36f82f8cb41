/*
 * A single Runnable that picks one of fourteen jobs by kind, casting target and payload to the
 * types that case needs. intArg serves as a request generation, session id or menu position. Many
 * cases compare it with a counter on the owner and drop results that a newer request has
 * superseded. Several cases post their outcome to a main-thread handler or to runOnUiThread. The
 * jobs cover toast display, pairing teardown, update-install session checks, manifest download and
 * caching, APK verification, license page stats, wallpaper rotation, file listing, EGL release,
 * and upload or pairing servers that render QR codes.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.PopupWindow;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.EncodeHintType;
import app.core.WallpaperState;

import home.quiet.tv.WallpaperFilesActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.BarcodeFormat;
import app.action.CallbackAdapter;
import app.action.WorkTask;
import app.maintenance.AppActionHandler;

public final class TaskRunnable4 implements Runnable {
   public final int kind;
    public final Object target;
   public final Object payload;
   public final int intArg;

   public TaskRunnable4(Object target, Object payload, int intArg, int kind) {
      this.kind = kind;
      this.target = target;
      this.payload = payload;
      this.intArg = intArg;
   }

   /**
    * This constructor differs only in parameter order, so callers can pass the int before or after
    * the payload.
    */
   public TaskRunnable4(Object target, int intArg, Object payload, int kind) {
      this.kind = kind;
      this.target = target;
      this.intArg = intArg;
      this.payload = payload;
   }

    @Override
    public final void run() {
      switch(this.kind) {
         case 0:
            Toaster manager = (Toaster)this.target;
            int gen = this.intArg;
            String key = (String)this.payload;
            manager.pendingShow = null;
            manager.show(key, gen);
            return;
         case 1:
            PairingManager pairingManager = (PairingManager)this.target;
            int pairingRequest = this.intArg;
            PairingServer2 pairingSession = (PairingServer2)this.payload;
            // Cleanup runs only if neither the request id nor the session has changed since this
            // task was queued; otherwise nothing is posted.
            if (pairingManager.requestId == pairingRequest && pairingManager.session == pairingSession) {
               if (pairingManager.session != null) {
                  pairingManager.session.endSession();
               }

               pairingManager.postStateChange();
            }

            return;
         case 2:
            UpdateManager mgr = (UpdateManager)this.target;
            int session = this.intArg;
            String dest = (String)this.payload;
            Context ctx = mgr.appContext;
            boolean active;
            try {
               PackageInstaller.SessionInfo sessionInfo = ctx.getPackageManager().getPackageInstaller().getSessionInfo(session);
               // A failed query is logged and counted as still active, so the session is not
               // abandoned on an error.
               active = sessionInfo != null && sessionInfo.isActive();
            } catch (RuntimeException e) {
               DiagnosticLog2.logError("update.install.session_query_failed", "session=" + session, e);
               active = true;
            }

            // Abandoning is tried only for inactive sessions. abandoned records whether that
            // succeeded, and the outcome is posted to the main handler.
            boolean abandoned = !active && mgr.abandonSession(session);
            mgr.mainHandler.post(new InstallCheckTask(mgr, dest, active, session, abandoned));
            return;
         case 3:
            UpdateManager installManager = (UpdateManager)this.target;
            int installSession = this.intArg;
            UpdateSessionException installError = (UpdateSessionException)this.payload;
            // Results for an install session that has since been replaced are ignored.
            if (installManager.installSessionId == installSession) {
               installManager.installing = false;
               if (installError != null) {
                  installManager.onPrepareFailed(installError);
               } else {
                  // The phase moves from 5 to 6 only, and is persisted as "submitted" in prefs.
                  if (installManager.phase == 5) {
                     installManager.phase = 6;
                     installManager.prefs.edit().putString("installPhase", "submitted").apply();
                  }

                  DiagnosticLog2.logInfo("update.install.session", "step=commit session=" + installSession);
                  installManager.notifyStateChanged();
               }
            }

            return;
         case 4:
            UpdateManager checkManager = (UpdateManager)this.target;
            UpdateDownloader development = (UpdateDownloader)this.payload;
            int targetVersion = this.intArg;
            // These one-element arrays let the AppActionHandler callback hand back the verifier,
            // the manifest bytes and the source index, where -1 means none was used.
            PackageCatalog[] signatureVerifier = new PackageCatalog[1];
            byte[][] manifestData = new byte[1][];
            int[] usedSource = new int[]{-1};
            String failureMessage = "";
            // checkStep records the stage reached, and the failure message is chosen from it: key,
            // then manifest, then cache.
            String checkStep = "key";

            cacheWritten: {
               Exception ex;
               try {
                  if (checkManager.cachedBytes == null) {
                     // With no cached key bytes, the check fails at the "key" step before any
                     // network work.
                     throw new IOException("Update key unavailable");
                  }

                  checkStep = "manifest";
                  checkManager.prefs.getInt("manifestSource", -1);
                  development.checkManifest(new AppActionHandler(checkManager, signatureVerifier, manifestData, usedSource));
                  // A newer check has started, so this one returns without posting a result.
                  if (targetVersion != checkManager.checkGeneration) {
                     return;
                  }

                  checkStep = "cache";
                  synchronized(checkManager) {
                     // The generation is checked again while holding the manager's lock, so a
                     // stale check never overwrites the manifest file.
                     if (targetVersion != checkManager.checkGeneration) {
                        return;
                     }

                     // The manifest bytes are written and fsynced to disk before success is
                     // reported.
                     try (FileOutputStream out = new FileOutputStream(checkManager.manifestFile)) {
                        out.write(manifestData[0]);
                        FileDescriptor fd = out.getFD();
                        fd.sync();
                     }
                     // On success the failure handling is skipped and failureMessage stays empty,
                     // which tells WorkTask that the check succeeded.
                     break cacheWritten;
                  }
               } catch (IOException caught) {
                  ex = caught;
               } catch (RuntimeException caught) {
                  ex = caught;
               }

               Exception lastException = ex;
               if ("cache".equals(checkStep)) {
                  failureMessage = "更新信息保存失败，请检查电视存储空间后重试";
               } else if ("key".equals(checkStep)) {
                  failureMessage = "无法读取更新校验信息，请重试";
               } else {
                  String reason = QuietTvUtils.classifyNetworkError(lastException);
                  // Network-stage errors classified as certificate, TLS or peer verification get
                  // the secure-connection message. Other errors search the cause chain for a known
                  // exception type.
                  if (!reason.startsWith("certificate") && !reason.startsWith("tls") && !reason.equals("peer_verification")) {
                      Throwable cause = lastException;

                     // Walk at most 8 levels of the cause chain looking for a known failure.
                     for(int depth = 0; cause != null && depth < 8; ++depth) {
                        // For example, an IOException whose cause is a SocketTimeoutException
                        // matches at depth 1 and gets the timeout message.
                        if (cause instanceof StorageException) {
                           failureMessage = "2.0 更新尚未发布，请稍后检查";
                           break;
                        }

                        if (cause instanceof WallpaperIoException) {
                           failureMessage = "更新清单校验失败，请稍后重试";
                           break;
                        }

                        if (cause instanceof SocketTimeoutException) {
                           failureMessage = "检查更新超时，请检查网络后重试";
                           break;
                        }

                        if (cause instanceof UnknownHostException) {
                           failureMessage = "更新服务地址解析失败，请检查网络";
                           break;
                        }

                        if (cause instanceof ConnectException) {
                           failureMessage = "无法连接更新服务，请检查网络";
                           break;
                        }

                        if (cause instanceof UpdateHttpException) {
                           failureMessage = "更新服务暂不可用，请稍后重试";
                           break;
                        }

                        cause = cause.getCause();
                     }

                     // If no known type appears within the eight levels, a generic retry message
                     // is used.
                     if (failureMessage.isEmpty()) {
                        failureMessage = "暂时无法检查更新，请重试";
                     }
                  } else {
                     failureMessage = "安全连接失败，请检查电视时间或系统证书";
                  }
               }

               DiagnosticLog2.logInfo("update.check.failed", AppHelpers.describeUpdateFailure(checkStep, lastException));
            }

            // The result is posted whether the check succeeded or failed; only the
            // stale-generation returns above skip posting.
            checkManager.mainHandler.post(new WorkTask(checkManager, targetVersion, failureMessage, signatureVerifier, usedSource, 8));
            return;
         case 5:
            UpdateManager updateManager = (UpdateManager)this.target;
            int sessionId = this.intArg;
            ApkMetadata metadata = (ApkMetadata)this.payload;
            Context context = updateManager.appContext;
            Handler handler = updateManager.mainHandler;
            // If abandoning the session fails, InstallStepTask is posted and verification is
            // skipped.
            if (!updateManager.abandonSession(sessionId)) {
               handler.post(new InstallStepTask(updateManager, 1));
            } else {
               // phase moves from "verify" to "prepare" so that DispatchTask can tell which step
               // threw. cacheDir stays null on any failure.
               String phase = "verify";
               Exception error = null;
               File cacheDir = null;

               try {
                  UpdateInstaller.verifyApk(context, metadata, updateManager.apkFileFor(metadata));
                  phase = "prepare";
                  cacheDir = UpdateInstaller.resolveCacheDir(context, metadata, updateManager.apkFileFor(metadata));
               } catch (IOException caught) {
                  error = caught;
               } catch (RuntimeException caught) {
                  error = caught;
               }

               handler.post(new DispatchTask(updateManager, error, phase, metadata, -1, cacheDir, 6));
            }

            return;
         case 6:
            LicensePage self = (LicensePage)this.target;
            int requestId = this.intArg;
            CatalogStore snapshot = (CatalogStore)this.payload;
            Activity activity = self.activity;
            // The license stats are written only if the page is active, the request generation is
            // current and the activity is alive.
            if (self.active && requestId == self.generation && !QuietTvUtils.isActivityDestroyed(activity) && !activity.isFinishing()) {
                VersionIndicator ui = self.settingsView;
               ui.memoryValue.setText((CharSequence)snapshot.host);
               ui.storageValue.setText((CharSequence)snapshot.backing);
            }

            return;
         case 7:
            ((VideoWallpaper)this.target).reportFailure(this.intArg, (Exception)this.payload instanceof IOException ? 3 : 2);
            return;
         case 8:
            WallpaperScreen wallpaperScreen = (WallpaperScreen)this.target;
            PopupWindow popup = (PopupWindow)this.payload;
            int position = this.intArg;
            popup.dismiss();
            boolean zh = wallpaperScreen.chinese;
            // This English text is used when the screen's chinese flag is false.
            String stoppedMessage = "Operation failed. Check TV storage and retry.";
            WallpaperStore settings = wallpaperScreen.settings;
            WallpaperCatalog catalog = settings.copyCatalog();
            // Position 0 stops rotation. It clears failed and live keys, and only rewrites storage
            // if the catalog is rotating in the same static or video mode as the screen.
            if (position == 0) {
               wallpaperScreen.failedKeys.clear();
               wallpaperScreen.liveKey = "";
               if (catalog.rotating && catalog.isVideoCurrent() == wallpaperScreen.videoMode) {
                  try {
                     settings.setRotation(0, wallpaperScreen.currentKey, wallpaperScreen.videoMode);
                     wallpaperScreen.updatePickerUi();
                  } catch (IOException e) {
                     DiagnosticLog2.logFailure("wallpaper.operation.failed", e);
                     wallpaperScreen.showStatus(zh ? "操作失败，请检查电视存储后重试" : stoppedMessage, 2);
                  }
               }
            } else {
                List<ThemeInfo> entries = wallpaperScreen.videoMode ? catalog.videoEntries() : catalog.staticEntries();
               // Rotation needs at least two entries of the current kind. Otherwise the menu
               // choice does nothing.
               if (entries.size() >= 2) {
                   String themeId;
                  // The current key is kept if it is a user theme of the matching kind; otherwise
                  // rotation starts from the first entry.
                  ThemeInfo currentFound = catalog.findEntry(wallpaperScreen.currentKey);
                  if (currentFound != null && currentFound.isUserTheme() && currentFound.isVideo() == wallpaperScreen.videoMode) {
                     themeId = wallpaperScreen.currentKey;
                  } else {
                     themeId = entries.get(0).themeId;
                  }

                  if (wallpaperScreen.videoMode) {
                     wallpaperScreen.playVideo(themeId, true, position, (Runnable)null);
                  } else {
                     try {
                        // Static mode stops playback, saves the rotation, then updates the shown
                        // wallpaper and the picker. If the save throws, it is logged and a status
                        // is shown.
                        wallpaperScreen.playbackController.cancel();
                        settings.setRotation(position, themeId, false);
                        wallpaperScreen.currentKey = themeId;
                        wallpaperScreen.showWallpaper((Runnable)null, themeId, true);
                        wallpaperScreen.rebuildPicker(themeId, false);
                     } catch (IOException e) {
                        DiagnosticLog2.logFailure("wallpaper.operation.failed", e);
                        wallpaperScreen.showStatus(zh ? "操作失败，请检查电视存储后重试" : stoppedMessage, 2);
                     }
                  }
               }
            }

            return;
         case 9:
            WallpaperFilesActivity picker = (WallpaperFilesActivity)this.target;
            File root = (File)this.payload;
            int listRequest = this.intArg;
            // A null root means list the storage roots. Both listStorageRoots variants are merged,
            // and addUniqueDirectory avoids duplicates.
            boolean listRoots = root == null;
            ArrayList<File> allFiles = new ArrayList();

            try {
               if (listRoots) {
                  for(FileEntry entry : (List<FileEntry>) StorageFiles.listStorageRoots(picker, false)) {
                      WallpaperFilesActivity.addUniqueDirectory(allFiles, entry.file);
                  }

                  for(FileEntry entry : (List<FileEntry>) StorageFiles.listStorageRoots(picker, true)) {
                      WallpaperFilesActivity.addUniqueDirectory(allFiles, entry.file);
                  }
               } else {
                  File[] files = root.listFiles();
                  if (files != null) {
                     for(File f : files) {
                        // Only visible, readable directories and files with media names are kept,
                        // and they are sorted before posting.
                        if (!f.isHidden() && f.canRead() && (f.isDirectory() || ComponentChecker.isMediaName(f.getName()))) {
                           allFiles.add(f);
                        }
                     }
                  }

                  Collections.sort(allFiles, new app.maintenance.Comparators(18));
               }
            } catch (SecurityException e) {
               // A SecurityException leaves an empty list, which is still posted together with the
               // request id.
               allFiles.clear();
            }

            picker.runOnUiThread(new UiUpdateTask2(picker, listRequest, allFiles, root, 2));
            return;
         case 10:
            QuietWallpaperRenderer renderer = (QuietWallpaperRenderer)this.target;
            int version = this.intArg;
            CountDownLatch done = (CountDownLatch)this.payload;
            renderer.getClass();

            try {
               // The EGL surface is released only if it belongs to the surface version this task
               // was created for.
               if (renderer.inputSurface != null && renderer.surfaceVersion == version) {
                  renderer.releaseEgl();
                  renderer.inputSurface = null;
               }
            } finally {
               // The latch is counted down in finally, so a thread waiting on it is released even
               // if the release throws.
               done.countDown();
            }

            return;
         case 11:
            WallpaperUploadController wallpaperUploadController = (WallpaperUploadController)this.target;
            ThemeInfo entry = (ThemeInfo)this.payload;
            int uploadRequest = this.intArg;
            // The result is ignored once the dialog is closed or a newer upload attempt has
            // started.
            if (wallpaperUploadController.dialog == null || uploadRequest != wallpaperUploadController.attemptCount) {
               return;
            }

            wallpaperUploadController.uploadUrl = entry.themeId;
            wallpaperUploadController.watchStartLink.setText((CharSequence)(!wallpaperUploadController.chineseUi ? "File received. Go back to preview and apply." : "已收到文件，请返回后预览并应用"));
            wallpaperUploadController.watchStartLink.setVisibility(View.VISIBLE);
            return;
         case 12:
            WallpaperUploadController uploadManager = (WallpaperUploadController)this.target;
            String baseUrl = (String)this.payload;
            int taskId = this.intArg;
            Handler h = uploadManager.mainHandler;
            // The server listens on port 8765 with an upload limit of 62914560 bytes (60 MiB).
            UploadServer uploadServer = new UploadServer(baseUrl, 8765, new TaskRouter(16, uploadManager), new WallpaperState(taskId, 9, uploadManager), 62914560L, AppHelpers.buildCapabilityJson(), true);

            try {
               try {
                  uploadServer.applyTimeout();
               } catch (IOException e) {
                  // The default port failed; retry on a system-chosen port.
                  uploadServer.stop();
                  uploadServer = new UploadServer(baseUrl, 0, new TaskRouter(16, uploadManager), new WallpaperState(taskId, 9, uploadManager), 62914560L, AppHelpers.buildCapabilityJson(), true);
                  uploadServer.applyTimeout();
               }

               String uploadUrl = uploadServer.getUploadUrl();
               // The QR side is a quarter of the screen width with a floor of 384. A 1920-pixel
               // screen gives 480, and a 1280-pixel screen gives 384.
               int qrSize = Math.max(384, uploadManager.activity.getResources().getDisplayMetrics().widthPixels / 4);
               BitMatrix matrix = new QRCodeWriter().encode(uploadUrl, BarcodeFormat.QR_CODE, qrSize, qrSize, Collections.singletonMap(EncodeHintType.MARGIN, 1));
               int[] pixels = new int[qrSize * qrSize];

                for(int y = 0; y < qrSize; ++y) {
                  for(int x = 0; x < qrSize; ++x) {
                     // The matrix is already qrSize pixels square, so each pixel maps directly,
                     // black for set and white for unset.
                     pixels[y * qrSize + x] = matrix.get(x, y) ? -16777216 : -1;
                  }
               }

               Bitmap qrBitmap = Bitmap.createBitmap(pixels, qrSize, qrSize, Bitmap.Config.ARGB_8888);
               h.post(new UiUpdateTask2(uploadManager, taskId, uploadServer, qrBitmap, 3));
               return;
            } catch (IOException | WriterException e) {
               // On failure the server is stopped and ActionTask 18 is posted with the task id.
               uploadServer.stop();
               h.post(new app.dialog.ActionTask(taskId, 18, uploadManager));
               return;
            }
         default:
            RegionPicker regionPicker = (RegionPicker)this.target;
            String serverReason = (String)this.payload;
            int id = this.intArg;
            Handler pickerHandler = regionPicker.mainHandler;
            PairingServer pairingServer = new PairingServer(serverReason, new IndexedRef(regionPicker, 0), regionPicker.repository, new IndexedRef(regionPicker, 1), new CallbackAdapter(id, 9, regionPicker));

            try {
               // The pairing server starts with 5000 as its argument, and its session path prefix
               // is encoded with the same sizing as the upload QR code.
               pairingServer.start(5000);
               int qrSize = Math.max(384, regionPicker.activity.getResources().getDisplayMetrics().widthPixels / 4);
               BitMatrix matrix = new QRCodeWriter().encode(pairingServer.sessionPathPrefix(), BarcodeFormat.QR_CODE, qrSize, qrSize, Collections.singletonMap(EncodeHintType.MARGIN, 1));
               int[] pixels = new int[qrSize * qrSize];

                for(int y = 0; y < qrSize; ++y) {
                  for(int x = 0; x < qrSize; ++x) {
                     pixels[y * qrSize + x] = matrix.get(x, y) ? -16777216 : -1;
                  }
               }

               Bitmap qrBitmap = Bitmap.createBitmap(pixels, qrSize, qrSize, Bitmap.Config.ARGB_8888);
               pickerHandler.post(new UiUpdateTask2(regionPicker, id, pairingServer, qrBitmap, 5));
            } catch (IOException | WriterException e) {
               // On failure the pairing server is stopped and ActionTask 19 is posted to the
               // picker's handler.
               pairingServer.stop();
               pickerHandler.post(new app.dialog.ActionTask(id, 19, regionPicker));
            }

      }
   }
}
