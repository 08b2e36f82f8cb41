/*
 * Static helpers for the TV launcher's management screens, grouped around three flows that share
 * process-wide state. Received APKs are installed through a PackageInstaller session whose id,
 * status and diagnostics live in the `received-apk-install` preferences. installReceivedApk writes
 * that record, hasPendingInstall and hasActiveInstallSession read it, and abandonReceivedInstall
 * clears it. Icons and covers are either copied from a verified library asset or drawn by
 * renderIcon, with decodeAsset, fitRect, frameBitmap and fillEdges, then written by writePng.
 * Cover JSON is built, compared and checked against backup versions. buildDesktopPresentation
 * turns desktop state into a presentation object, and logInstallStage and logInstallReadback emit
 * one-line evidence logs.
 */
package app.ui;

import compat.ViewFields;
import app.components.ComponentManager;
import app.components.ComponentState;
import app.io.CachedAvatarInfo;
import app.io.CancelCheck;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import home.quiet.tv.ApkInstallReceiver;
import home.quiet.tv.AppManagementActivity;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holding only static members, so it cannot be instantiated itself.
 */
public abstract class QuietTvUtils {
	/**
	 * Tri-state cache for supportsOpenGlEs3: null until a decision has been stored, then reused
	 * for the life of the process.
	 */
	public static Boolean gpuCapable;
	/**
	 * Cleared by abandonReceivedInstall together with the install record.
	 */
	public static Intent lastExternalIntent;
	public static ApkInstallTask pendingResource;
	public static final int[] platformCodeTable = {7, 10, 0, 14, 3, 13, 11, 4};
	/**
	 * Holds fifteen entries, the same count as sectionTitlesEnglish, so one index can address
	 * either array.
	 */
	public static final String[] sectionTitlesChinese = {"\u7ba1\u7406\u5e94\u7528", "\u9996\u9875\u5e94\u7528",
			"\u5e94\u7528\u6392\u5e8f", "\u513f\u7ae5\u6a21\u5f0f", "\u66f4\u65b0\u4e0e\u5e2e\u52a9",
			"\u5bfc\u51fa\u8bca\u65ad", "\u6587\u4ef6\u4f20\u8f93", "\u684c\u9762\u663e\u793a",
			"\u5929\u6c14\u8bbe\u7f6e", "\u4fe1\u53f7\u6e90\u914d\u7f6e", "\u5feb\u6377\u63a7\u5236",
			"\u901a\u7528\u8bbe\u7f6e", "\u5173\u4e8e Quiet TV", "\u5de5\u5177", "\u56fe\u6807\u5e93"};
	public static final String[] sectionTitlesEnglish = {"Manage apps", "Home apps", "App order", "Child mode",
			"Updates & help", "Diagnostics", "File transfer", "Desktop", "Weather", "Inputs", "Quick controls",
			"General", "About Quiet TV", "Tools", "Icon library"};

	/**
	 * Integer.MIN_VALUE is the sentinel for a missing status. Any other value prints as its
	 * decimal text, for example -1 gives "-1".
	 */
	public static String formatStatus(int status) {
		if (status == Integer.MIN_VALUE) {
			return "unknown";
		}
		return Integer.toString(status);
	}

	/**
	 * Never throws for a missing or unreadable package. NameNotFoundException logs
	 * installed=false, and any other RuntimeException logs readback=unknown with the exception's
	 * simple class name. A null expectedSigners gives signerMatches=unknown, a negative
	 * baselineUpdateTime gives updatedAfterBaseline=unknown, and a null existingCheck prints
	 * not_run.
	 */
	public static void logInstallReadback(Context context, String source, String attempt, String route,
			String targetPackage, String targetVersion, long targetCode, Collection expectedSigners,
			long baselineUpdateTime, Boolean existingCheck, String stage) {
		String readback;
		try {
			PackageManager packageManager = context.getPackageManager();
			// The signatures read just below come from this lookup.
			PackageInfo packageInfo = packageManager.getPackageInfo(targetPackage, 64);
			// Holds SHA-256 hex digests of the installed signing certificates. It is compared as a
			// set, so certificate order and duplicates do not affect signerMatches.
			HashSet signers = new HashSet();
			Signature[] signatures = packageInfo.signatures;
			if (signatures != null) {
				for (Signature signature : signatures) {
					signers.add(AppHelpers.sha256Hex(signature.toByteArray()));
				}
			}
			// From API 28 the long version code is read, and before that the int versionCode.
			// versionMatches needs both the code and the name to be equal. A null targetVersion
			// throws NullPointerException, which the RuntimeException branch turns into
			// readback=unknown. Example: baselineUpdateTime 1000 with lastUpdateTime 1500 logs
			// updatedAfterBaseline=true, and with 1000 it logs false.
			readback = new StringBuilder().append("readback=observed installed=true observedVersion=")
					.append(safeToken(packageInfo.versionName)).append(" observedCode=")
					.append((Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode)).append(" observedUpdateTimeMs=")
					.append(packageInfo.lastUpdateTime).append(" versionMatches=")
					.append(targetCode == (Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode)
							&& targetVersion.equals(packageInfo.versionName))
					.append(" signerMatches=")
					.append(expectedSigners == null ? "unknown"
							: (Object) Boolean.valueOf(new HashSet(expectedSigners).equals(signers)))
					.append(" updatedAfterBaseline=")
					.append(baselineUpdateTime >= 0L
							? (Object) Boolean.valueOf(packageInfo.lastUpdateTime > baselineUpdateTime)
							: "unknown")
					.toString();
		} catch (PackageManager.NameNotFoundException error) {
			readback = "readback=observed installed=false";
		} catch (RuntimeException error) {
			readback = "readback=unknown type=".concat(error.getClass().getSimpleName());
		}
		// The log tag is suffixed with stage. attempt and targetPackage pass through safeToken, so
		// unexpected values print "unknown", while source and route are appended as given.
		DiagnosticLog2.logInfo("install.evidence.".concat(stage),
				TagKeys.join("source=", source, " attempt=").append(safeToken(attempt))
						.append(" route=").append(route).append(" targetPackage=")
						.append(safeToken(targetPackage)).append(" targetCode=").append(targetCode)
						.append(" existingCheck=").append(existingCheck == null ? "not_run" : (Object) existingCheck)
						.append(" ").append(readback).toString());
	}

	/**
	 * The listener is registered on the observer instance fetched here. That same instance and the
	 * listener are both handed to the returned task.
	 */
	public static TaskRunnable2 addDrawListener(View view, Runnable action) {
		ViewTreeObserver observer = view.getViewTreeObserver();
		DrawCallbackListener listener = new DrawCallbackListener(action);
		observer.addOnDrawListener(listener);
		// The last argument selects the task's action.
		return new TaskRunnable2(observer, listener, 19);
	}

	/**
	 * Builds the detail text "entry=<entry> " plus the intent description. dispatchExternal then
	 * logs the attempt and turns a RuntimeException from the dispatcher into false.
	 */
	public static boolean launchExternal(Context context, String entry, Intent intent) {
		return dispatchExternal(
				TagKeys.join("entry=", entry, " ").append(DiagnosticLog2.describeIntent(intent)).toString(),
				new TaskDispatcher(context, intent, 22));
	}

	/**
	 * True only when the recorded file name equals fileName and a non-negative session id is
	 * stored. With no record, the stored file defaults to "" and the session to -1, so the result
	 * is false even for an empty fileName.
	 */
	public static boolean hasPendingInstall(Context context, String fileName) {
		return fileName.equals(context.getSharedPreferences("received-apk-install", 0).getString("file", ""))
				&& context.getSharedPreferences("received-apk-install", 0).getInt("session", -1) >= 0;
	}

	/** Checks the PNG signature and an IHDR chunk with the given dimensions. */
	public static boolean isPngWithSize(File file, int width, int height) throws IOException {
		// DataInputStream reads big-endian values, the byte order used by PNG headers. Fields are
		// compared in file order, and && stops reading at the first mismatch. A file shorter than
		// the header raises EOFException and returns false, while other IOExceptions propagate.
		try (DataInputStream stream = new DataInputStream(new FileInputStream(file))) {
			return stream.readLong() == -8552249625308161526L && stream.readInt() == 13
					&& stream.readInt() == 1229472850 && stream.readInt() == width
					&& stream.readInt() == height;
		} catch (EOFException error) {
			return false;
		}
	}

	/**
	 * Copies `apk` into `update-install/<sha256>.apk`. An existing copy that already passes
	 * verification is reused without copying. On any failure, a `UpdatePreparationException` is thrown whose
	 * stage names the step that was running.
	 */
	public static CachedFileInfo prepareInstallCopy(File directory, String source, File apk, long size,
			String sha256) throws UpdatePreparationException {
		// Tracks the step that is running. The catch block below reports it, and it decides
		// between directory_unavailable and io_failed when no cause matches.
		String stage = "directory";
		// -1 means the free space is unknown, both in the log and in any
		// UpdatePreparationException.
		long available = -1L;
		if (directory == null) {
			throw new UpdatePreparationException("directory_unavailable", "directory", source, size, -1L, null);
		}
		try {
			File stagingDirectory = new File(directory, "update-install");
			// isDirectory is checked again after a failed mkdirs, so a directory that appeared in
			// the meantime is still accepted.
			if (!stagingDirectory.isDirectory() && !stagingDirectory.mkdirs() && !stagingDirectory.isDirectory()) {
				long usableSpace;
				try {
					// Free space of the parent is reported with the failure. Zero, negative or
					// unreadable space is normalised to -1.
					usableSpace = directory.getUsableSpace();
					if (usableSpace <= 0L) {
						usableSpace = -1L;
					}
				} catch (SecurityException error) {
					usableSpace = -1L;
				}
				throw new UpdatePreparationException("directory_unavailable", "directory", source, size, usableSpace, null);
			}
			try {
				// Uses the same normalisation as above. Zero or a SecurityException both become
				// -1, which later disables the capacity check.
				available = stagingDirectory.getUsableSpace();
				if (available <= 0L) {
					available = -1L;
				}
			} catch (SecurityException error) {
				available = -1L;
			}
			// Naming the copy by its digest lets identical content map to the same path, which
			// makes the reuse check below possible.
			File target = new File(stagingDirectory, sha256 + ".apk");
			// A reused copy returns with true as the third argument, and a fresh copy returns
			// false.
			if (target.isFile()) {
				try {
					UpdateDownloader.verifySha256(target, size, sha256);
					return new CachedFileInfo(target, available, true);
				} catch (IOException ignored) {
					// An unusable earlier copy is overwritten below.
				}
			}
			stage = "capacity";
			boolean exists = target.isFile();
			// Bytes still needed beyond what an existing target already holds, with that length
			// capped at size. Example: size 10 MB and a stale 4 MB file gives 6 MB, while a 12 MB
			// file gives 0.
			long remaining = size - (exists ? Math.min(size, target.length()) : 0L);
			ComponentChecker.logStorageCheck(source, "installer_copy", remaining, available, 0L, -1L, -1L, -1L);
			// The limit is enforced only when free space is known. With -1 the copy goes ahead,
			// and a later out-of-space error is classified by message in the catch block.
			if (available > 0L && available < remaining) {
				throw new UpdatePreparationException("storage_full", "capacity", source, size, available, null);
			}
			stage = "copy";
			// Opening FileOutputStream truncates any stale target, so the copy always starts from
			// an empty file.
			try (InputStream input = new FileInputStream(apk);
					FileOutputStream output = new FileOutputStream(target)) {
				byte[] buffer = new byte[32768];
				while (true) {
					int read = input.read(buffer);
					if (read == -1) {
						break;
					}
					output.write(buffer, 0, read);
				}
				// stage changes before fsync, so a sync failure is reported as "sync" rather than
				// "copy". Syncing makes the bytes durable before they are hashed again.
				stage = "sync";
				output.getFD().sync();
			}
			stage = "verify";
			// Hashes the finished copy against the expected size and digest. This catches
			// corruption introduced while copying, not only a bad source.
			UpdateDownloader.verifySha256(target, size, sha256);
			return new CachedFileInfo(target, available, false);
		} catch (UpdatePreparationException error) {
			// Rethrown unchanged so that failures already classified above are not wrapped a
			// second time.
			throw error;
		} catch (IOException | SecurityException error) {
			// Walks at most 8 levels of the cause chain. A SecurityException, or a message
			// mentioning eacces, erofs, permission denied or read-only file system, keeps
			// `directory_unavailable`. A message mentioning enospc or no space left gives
			// `storage_full`. An `IntegrityException` gives `copy_mismatch`.
			Throwable cause = error;
			String reason;
			int depth = 0;
			while (true) {
				// The reason resets on every pass, so only the cause that ends the loop decides
				// it. Example: at stage copy, an IOException whose message contains "No space left
				// on device" gives storage_full. A plain IOException with an unrelated message
				// runs out of causes and gives io_failed, or directory_unavailable if stage is
				// still "directory".
				reason = "directory_unavailable";
				if (cause == null || depth >= 8) {
					if (!"directory".equals(stage)) {
						reason = "io_failed";
					}
					break;
				}
				if (cause instanceof SecurityException) {
					break;
				}
				if (cause instanceof IntegrityException) {
					reason = "copy_mismatch";
					break;
				}
				String message = cause.getMessage();
				if (message != null) {
					String lower = message.toLowerCase(Locale.ROOT);
					if (lower.contains("enospc") || lower.contains("no space left on device")) {
						reason = "storage_full";
						break;
					}
					if (lower.contains("eacces") || lower.contains("erofs") || lower.contains("permission denied")
							|| lower.contains("read-only file system")) {
						break;
					}
				}
				depth++;
				cause = cause.getCause();
			}
			throw new UpdatePreparationException(reason, stage, source, size, available, error);
		}
	}

	/**
	 * Either copies a library asset byte for byte or renders a new bitmap. The copy path is used
	 * only when the theme has assets and the resolved variant's own shape equals the requested
	 * shape. The token is checked before any work and between buffers, so a cancel stops the copy
	 * part-way.
	 */
	public static void saveIcon(Context context, IconSet theme, String shape, String form, File file,
			boolean primaryLabel, DownloadHandle token) throws IOException {
		token.throwIfCanceled();
		// With assets present but a different native shape, control falls through to renderIcon.
		// That method then reframes the asset with frameBitmap.
		if (!theme.iconsByKey.isEmpty() && theme.resolveVariant(shape, form).shape.equals(shape)) {
			CachedAvatarInfo asset = theme.resolveVariant(shape, form).imageSpec;
			File source = IconLibrary.getInstance(context).resolveIcon(asset, token);
			try (InputStream input = new FileInputStream(source);
					FileOutputStream output = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				while (true) {
					int read = input.read(buffer);
					if (read == -1) {
						break;
					}
					token.throwIfCanceled();
					output.write(buffer, 0, read);
				}
				output.getFD().sync();
			}
			// Size and SHA-256 are checked after fsync against the catalog entry, and a mismatch
			// raises IOException.
			if (file.length() != asset.size || !AvatarStore.sha256(file).equals(asset.sha256)) {
				throw new IOException("\u56fe\u6807\u4fdd\u5b58\u6821\u9a8c\u5931\u8d25");
			}
			return;
		}
		// Rectangle icons render at 720 pixels wide and every other shape at 512. alternate is
		// false, so renderIcon uses the full image rather than the thumbnail.
		Bitmap bitmap = renderIcon(context, theme, shape, form, "rectangle".equals(shape) ? 720 : 512,
				primaryLabel, false, token);
		// The rendered bitmap is recycled in finally, including when writePng throws.
		try {
			writePng(bitmap, file);
		} finally {
			bitmap.recycle();
		}
	}

	/**
	 * Returns a copy of presentation extended with mainDesktop, guard, desktops,
	 * managementActions, primaryAction, summary, mode, verification, canVerify, systemSelection,
	 * operation, message and presentationVersion 1. The presentation argument is copied through
	 * its JSON text, so its own fields stay unchanged. The other arguments are only read, and may
	 * be placed into the result as they are.
	 */
	public static JSONObject buildDesktopPresentation(JSONObject presentation, JSONObject settingsState,
			JSONObject descriptor, JSONObject defaultHome, JSONObject prerequisites)
			throws JSONException {
		JSONObject presentationCopy = new JSONObject(presentation.toString());
		String originalPhase = presentationCopy.optString("phase", "quiet");
		String originalMessage = presentationCopy.optString("message");
		JSONObject operation = prerequisites.optJSONObject("pending");
		// Review is needed when the descriptor asks for it, when the original phase is anything
		// but quiet or stock, or when a pending operation has not reached completed. Example:
		// phase quiet plus a pending operation with phase "running" gives true.
		boolean needsReview =
				descriptor.optBoolean("needsReview")
						|| !("quiet".equals(originalPhase)
								|| "stock".equals(originalPhase))
						|| operation != null
								&& !"completed".equals(operation.optString("phase"));
		boolean desktopPause = descriptor.optBoolean("paused");
		boolean guardNeeded = descriptor.optBoolean("guardNeeded");
		boolean guardReady = descriptor.optBoolean("guardReady");
		boolean ownHome = descriptor.optBoolean("homeOwn");
		boolean stockEnabled = settingsState.optBoolean("stockEnabled");
		// The current main desktop is resolved only outside review and without a pending proxy
		// pause, and the first matching rule wins. Owning HOME, or a ready guard on a valid route,
		// gives quiet. A paused guard with the stock desktop enabled and a matching or retained
		// home gives original. No guard with the known home equal to the recorded original also
		// gives original. No guard with only a known descriptor home gives other. Every remaining
		// case stays unknown.
		String authoritative = "unknown";
		if (!needsReview && !descriptor.optBoolean("proxyPausePending")) {
			if (ownHome) {
				authoritative = "quiet";
			} else if (guardReady && descriptor.optBoolean("routeValid")) {
				authoritative = "quiet";
			} else if (desktopPause
					&& stockEnabled
					&& (settingsState.optBoolean("homeKnown")
							&& settingsState.optString("home").equals(settingsState.optString("stockHome"))
							|| settingsState.optBoolean("retainedHome"))) {
				authoritative = "original";
			} else if (!guardNeeded
					&& stockEnabled
					&& settingsState.optBoolean("homeKnown")
					&& settingsState.optString("home").equals(settingsState.optString("original"))) {
				authoritative = "original";
			} else if (!guardNeeded && descriptor.optBoolean("homeKnown")) {
				authoritative = "other";
			}
		}
		String desktopLabel;
		String guardState;
		// Guard states are tried in a fixed order: review, paused, running, waiting for
		// authorization, disconnected, direct start and unconfigured. Review therefore hides every
		// other condition.
		if (needsReview || descriptor.optBoolean("proxyPausePending")) {
			desktopLabel = "状态待核对";
			guardState = "review";
		} else if (desktopPause) {
			desktopLabel = "守护已暂停";
			guardState = "paused";
		} else if (guardNeeded && guardReady) {
			desktopLabel = "守护中";
			guardState = "running";
		} else if (guardNeeded && !descriptor.optBoolean("authorized")) {
			desktopLabel = "等待授权";
			guardState = "authorization";
		} else if (guardNeeded) {
			desktopLabel = "服务未连接";
			guardState = "disconnected";
		} else if (ownHome) {
			desktopLabel = "系统直接启动";
			guardState = "direct";
		} else {
			desktopLabel = "尚未配置";
			guardState = "unconfigured";
		}
		// optString returns its fallback only when the key is absent. A label that is present but
		// empty is caught by the isEmpty check that follows.
		String desktopName;
		if ("quiet".equals(authoritative)) {
			desktopName = "Quiet TV";
		} else if ("original".equals(authoritative)) {
			desktopName = settingsState.optString("label", "电视原桌面");
		} else if ("other".equals(authoritative)) {
			desktopName = descriptor.optString("systemHomeLabel", "其他桌面");
		} else {
			desktopName = "待核对";
		}
		if (desktopName.isEmpty()) {
			desktopName = "电视原桌面";
		}
		// Guidance follows the main desktop. When it is unknown, the descriptor's problem text is
		// used, then the presentation's own message, then a fixed prompt.
		String guidance = "quiet".equals(authoritative)
				? "按电视遥控器 HOME 键返回 Quiet TV"
				: "original".equals(authoritative) ? "按电视遥控器 HOME 键进入电视原桌面"
						: "other".equals(authoritative) ? "当前尚未配置 Quiet TV 桌面，可按需进入系统设置。"
								: descriptor.optString("problem");
		if (guidance.isEmpty()) {
			guidance = originalMessage.isEmpty() ? "请核对当前电视的桌面配置。" : originalMessage;
		}
		// desktopOptions always holds exactly two entries, quiet first and original second.
		JSONArray desktopOptions = new JSONArray();
		JSONArray actions = new JSONArray();
		desktopOptions.put(new JSONObject().put("id", "quiet").put("label", "Quiet TV")
				.put("enabled", descriptor.optBoolean("quietUsable", true))
				.put("detail", "quiet".equals(authoritative) ? "当前主桌面" : "已启用"));
		// The original entry's detail is the review text when no original record exists. Otherwise
		// it marks the current main desktop, or it shows enabled, with a dependency suffix when
		// the guard relies on it, or disabled.
		desktopOptions.put(new JSONObject().put("id", "original")
				.put("label", settingsState.optString("label", "电视原桌面"))
				.put("enabled", stockEnabled)
				.put("dependency", settingsState.optBoolean("dependsOnStock"))
				.put(
						"detail",
						settingsState.optString("original").isEmpty()
								? "记录待核对"
								: "original".equals(authoritative)
										? "当前主桌面"
										: stockEnabled
												? settingsState.optBoolean("dependsOnStock")
														? "已启用  守护依赖"
														: "已启用"
												: "已禁用"));
		JSONArray descriptorActions = presentationCopy.optJSONArray("actions");
		String statusPrimary = "";
		// Descriptor actions are copied only when the presentation carries no message. Each is
		// copied through its JSON text and given scope "return" by default, so the source array is
		// never changed.
		if (descriptorActions != null && originalMessage.isEmpty()) {
			for (int actionIndex = 0; actionIndex < descriptorActions.length(); actionIndex++) {
				JSONObject primitive =
						new JSONObject(descriptorActions.getJSONObject(actionIndex).toString());
				String id = primitive.optString("id");
				primitive.put("scope", "return");
				// During review the stock action is dropped entirely, so it can never become
				// primary.
				if (needsReview && id.equals("stock")) {
					continue;
				}
				// The action that leads away from the current main desktop becomes primary: stock
				// when quiet is main, and quiet when original is main. If several match, the last
				// one sets statusPrimary.
				if ("quiet".equals(authoritative) && id.equals("stock")
						|| "original".equals(authoritative) && id.equals("quiet")) {
					primitive.put("scope", "primary");
					statusPrimary = id;
				}
				actions.put(primitive);
			}
			// Looks up whether the chosen primary action is enabled. When none was chosen,
			// primaryEnabled stays false and the fallback below runs.
			boolean primaryEnabled = false;
			if (!statusPrimary.isEmpty()) {
				for (int actionIndex = 0; actionIndex < actions.length(); actionIndex++) {
					JSONObject primitive = actions.optJSONObject(actionIndex);
					if (primitive != null && statusPrimary.equals(primitive.optString("id"))) {
						primaryEnabled = primitive.optBoolean("enabled");
						break;
					}
				}
			}
			if (!primaryEnabled) {
				// As a fallback, only when original is main or a review is pending, an enabled
				// quiet-disable action is promoted, or an enabled quiet action during review. The
				// last enabled match becomes primaryAction, and actions promoted earlier keep
				// their primary scope.
				if ("original".equals(authoritative) || needsReview) {
					for (int actionIndex = 0; actionIndex < actions.length(); actionIndex++) {
						JSONObject primitive = actions.getJSONObject(actionIndex);
						if ((primitive.optString("id").equals("quiet-disable")
								|| needsReview && primitive.optString("id").equals("quiet"))
								&& primitive.optBoolean("enabled")) {
							statusPrimary = primitive.optString("id");
							primitive.put("scope", "primary");
						}
					}
				}
			}
		}
		// An empty blocked reason means enabled, because buildActionJson sets enabled from
		// reason.isEmpty(). Outside review, the presentation message is the reason.
		String guardProblem = needsReview ? "上次操作尚未核对，请先检查状态及恢复记录。" : originalMessage;
		// guard-pause is offered only while the guard is needed and not already paused. With no
		// other reason, an external helper blocks it.
		if (guardNeeded && !desktopPause) {
			if (guardProblem.isEmpty()) {
				guardProblem = descriptor.optBoolean("externalHelper")
						? "请通过原助手管理当前接管。"
						: "";
			}
			actions.put(
					buildActionJson(
							"guard-pause",
							"暂停守护",
							guardProblem,
							"暂停自动接管，系统默认桌面与个性化设置保留。",
							"guard"));
		}
		JSONObject pauseRecord = prerequisites.optJSONObject("guardPause");
		// guard-resume needs a paused guard, a recorded guardPause in prerequisites and a phase
		// other than stock. It becomes primaryAction only when nothing else was chosen, original
		// is main and it is enabled.
		if (desktopPause && pauseRecord != null && !"stock".equals(originalPhase)) {
			String resumeProblem = descriptor.optBoolean("externalHelper")
					? "请先暂停独立中转助手，避免同时接管。"
					: originalMessage;
			actions.put(
					buildActionJson(
							"guard-resume",
							"恢复守护",
							resumeProblem,
							"恢复暂停前的守护方案，保持原有启动路线。",
							"original".equals(authoritative) ? "primary" : "guard"));
			if (statusPrimary.isEmpty() && "original".equals(authoritative)
					&& resumeProblem.isEmpty()) {
				statusPrimary = "guard-resume";
			}
		}
		// The descriptor's review flag wins and supplies the problem text. Next comes a missing
		// original record when there is no message, and finally the message itself.
		String desktopProblem;
		if (descriptor.optBoolean("needsReview")) {
			desktopProblem = descriptor.optString("problem", "原有桌面配置需要核对。");
		} else if (originalMessage.isEmpty()) {
			desktopProblem = settingsState.optString("original").isEmpty() ? "没有可核对的原桌面记录。" : "";
		} else {
			desktopProblem = originalMessage;
		}
		// Exactly one of original-enable and original-disable is added, because the two branches
		// test stockEnabled both ways. Example: no problem, requiresStockDisabled false and all
		// three can* flags true gives an empty reason, so the action is enabled.
		if (!stockEnabled) {
			actions.put(
					buildActionJson(
							"original-enable",
							"启用原桌面",
							!desktopProblem.isEmpty()
									? desktopProblem
									: settingsState.optBoolean("requiresStockDisabled") && ownHome
											? "此固件启用原桌面会影响 HOME，请使用启用并切换。"
											: settingsState.optBoolean("canEnable")
													&& settingsState.optBoolean("canRestorePackage")
													&& settingsState.optBoolean("canRestoreComponent")
													? ""
													: "需要支持精确恢复的电视管理连接。",
							"只启用已记录的电视原桌面，保持主桌面和守护设置。",
							"original"));
		}
		if (stockEnabled) {
			actions.put(
					buildActionJson(
							"original-disable",
							"禁用原桌面",
							!desktopProblem.isEmpty()
									? desktopProblem
									: "quiet".equals(authoritative) && settingsState.optBoolean("dependsOnStock")
											|| ownHome
													? disableReason(settingsState)
													: "请先切回 Quiet TV 并核对桌面状态。",
							"仅禁用当前用户的原桌面，保留安装和数据，可从桌面管理恢复启用。",
							"original"));
			JSONObject installedBaseline = defaultHome == null ? null : defaultHome.optJSONObject("baseline");
			// The combined switch-then-disable action needs original as main, phase stock and a
			// baseline in defaultHome. The baseline's disableReason fills desktopProblem only when
			// no problem is known yet.
			if ("original".equals(authoritative) && "stock".equals(originalPhase)
					&& installedBaseline != null) {
				if (desktopProblem.isEmpty()) {
					desktopProblem = disableReason(installedBaseline);
				}
				boolean quietUsable = false;
				// Reads the descriptor's own actions even when they were not copied because a
				// message was present.
				if (descriptorActions != null) {
					for (int actionIndex = 0; actionIndex < descriptorActions.length();
							actionIndex++) {
						if (descriptorActions.getJSONObject(actionIndex).optString("id").equals("quiet")
								&& descriptorActions.getJSONObject(actionIndex).optBoolean("enabled")) {
							quietUsable = true;
						}
					}
				}
				actions.put(
						buildActionJson(
								"quiet-then-disable-original",
								"切回 Quiet TV 后禁用原桌面",
								desktopProblem.isEmpty() && !quietUsable
										? "切回 Quiet TV 的配置尚未就绪。"
										: desktopProblem,
								"先恢复 Quiet TV 并核对 HOME，再禁用原桌面；切换失败时不会禁用。",
								"original"));
			}
		}
		JSONObject outcome = descriptor.optJSONObject("verification");
		if (outcome == null) {
			outcome = new JSONObject();
		}
		// A pending operation's message wins even when it is absent, since optString then returns
		// "" and the result message is cleared.
		String message = operation != null ? operation.optString("message") : presentationCopy.optString("message");
		presentationCopy.put("presentationVersion", 1);
		presentationCopy.put(
				"mainDesktop",
				new JSONObject()
						.put("id", authoritative)
						.put("label", desktopName)
						.put("hint", guidance)
						.put("systemHome", descriptor.optString("systemHome"))
						.put("source", "system_and_route"));
		presentationCopy.put(
				"guard",
				new JSONObject()
						.put("state", guardState)
						.put("label", desktopLabel)
						.put("needed", guardNeeded)
						.put("reason", descriptor.optString("problem")));
		presentationCopy.put("desktops", desktopOptions);
		presentationCopy.put("managementActions", actions);
		presentationCopy.put("primaryAction", statusPrimary);
		presentationCopy.put("summary", desktopName + "  " + desktopLabel);
		presentationCopy.put("mode", desktopName);
		presentationCopy.put("verification", outcome);
		// Verification is never offered while a review is pending, whatever the descriptor says.
		presentationCopy.put(
				"canVerify", descriptor.optBoolean("canVerify") && !needsReview);
		presentationCopy.put(
				"systemSelection", descriptor.optBoolean("systemSelection"));
		presentationCopy.put("operation", operation == null ? new JSONObject() : operation);
		presentationCopy.put("message", message);
		return presentationCopy;
	}

	public static boolean animationsDisabled() {
		// Below API 26 animations are always treated as enabled, and from API 26 the ViewHelper
		// check decides.
		return Build.VERSION.SDK_INT >= 26 && !ViewHelper.areAnimationsEnabled();
	}

	public static void saveTransferDirectory(Context context, boolean usb, File directory) throws IOException {
		// Canonical paths are compared, so a path containing .. or passing through a link is
		// judged by its resolved location.
		File canonicalDirectory = directory.getCanonicalFile();
		if (canonicalDirectory.isDirectory() && canonicalDirectory.canRead()) {
			ArrayList roots = StorageFiles.listStorageRoots(context, usb);
			int count = roots.size();
			int index = 0;
			while (index < count) {
				Object root = roots.get(index);
				index++;
				File canonicalRoot = ((FileEntry) root).file.getCanonicalFile();
				// Accepts the root itself or any path below it. Appending the separator keeps
				// "/storage/ab" from matching the root "/storage/a".
				if (!canonicalDirectory.equals(canonicalRoot)
						&& !canonicalDirectory.getPath().startsWith(canonicalRoot.getPath() + File.separator)) {
					continue;
				}
				// The canonical path is stored under "usb" or "local". commit is synchronous, and
				// a false result raises IOException instead of silently losing the choice.
				if (!context.getSharedPreferences("file-transfer-local-directories", 0).edit()
						.putString(usb ? "usb" : "local", canonicalDirectory.getPath()).commit()) {
					throw new IOException("\u76ee\u5f55\u672a\u80fd\u4fdd\u5b58\uff0c\u8bf7\u91cd\u8bd5");
				}
				return;
			}
		}
		// Reached when the directory is unreadable or lies under none of the listed roots.
		throw new IOException(
				"\u76ee\u5f55\u65e0\u6cd5\u8bfb\u53d6\uff0c\u8bf7\u68c0\u67e5\u5b58\u50a8\u8fde\u63a5\u6216\u6743\u9650");
	}

	/**
	 * Has two modes. When the theme has library assets, the cached asset is decoded, checked
	 * against its catalog size, then reframed or scaled. Otherwise an icon is drawn from the
	 * theme's bundled foreground and background assets, masked to the shape. size is bounded to
	 * 1..720 for rectangles and 1..512 for other shapes.
	 */
	public static Bitmap renderIcon(Context context, IconSet theme, String shape, String form, int size,
			boolean primaryLabel, boolean alternate, DownloadHandle token) throws IOException {
		boolean noAssets = theme.iconsByKey.isEmpty();
		String backgroundAsset = theme.background;
		if (!noAssets) {
			if (size < 1 || size > ("rectangle".equals(shape) ? 720 : 512)) {
				throw new IOException("\u56fe\u6807\u5c3a\u5bf8\u65e0\u6548");
			}
			OnlineIconOption variant = theme.resolveVariant(shape, form);
			CachedAvatarInfo asset;
			// alternate selects the thumbnail asset and otherwise the full image.
			if (alternate) {
				asset = variant.thumbnailSpec;
			} else {
				asset = variant.imageSpec;
			}
			File file = IconLibrary.getInstance(context).resolveIcon(asset, token);
			int assetWidth = asset.width;
			token.throwIfCanceled();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			if (bitmap == null) {
				throw new IOException("\u56fe\u6807\u7d20\u6750\u65e0\u6cd5\u8bfb\u53d6");
			}
			// A decoded size that differs from the catalog entry is rejected, so a stale or
			// swapped cache file is not used.
			if (bitmap.getWidth() != assetWidth || bitmap.getHeight() != asset.height) {
				bitmap.recycle();
				throw new IOException("\u56fe\u6807\u5c3a\u5bf8\u4e0d\u5339\u914d");
			}
			// The result is never wider than the asset. Rectangle height is 9/16 of the width in
			// integer arithmetic, for example 720 gives 405 and 360 gives 202.
			int width = Math.min(size, assetWidth);
			int height;
			if ("rectangle".equals(shape)) {
				height = width * 9 / 16;
			} else {
				height = width;
			}
			// An asset drawn for another shape is reframed into a square of width pixels. The
			// decoded source is recycled whether or not framing succeeds.
			if (!variant.shape.equals(shape)) {
				try {
					return frameBitmap(bitmap, shape, form, width);
				} finally {
					bitmap.recycle();
				}
			}
			// Returns the decoded bitmap itself when it already has the target size. Otherwise a
			// scaled copy is returned and the source is recycled.
			if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
				return bitmap;
			}
			try {
				return Bitmap.createScaledBitmap(bitmap, width, height, true);
			} finally {
				bitmap.recycle();
			}
		}
		// Generated icons need a known shape and a form allowed for that shape, checked before any
		// asset is decoded.
		if (!IconPackManifest.contains(shape, IconPackManifest.shapes) || !IconPackManifest.contains(form, IconPackManifest.modesForShape(shape))
				|| size < 1 || size > ("rectangle".equals(shape) ? 720 : 512)) {
			throw new IOException("\u56fe\u6807\u9009\u9879\u65e0\u6548");
		}
		int height;
		if ("rectangle".equals(shape)) {
			height = size * 9 / 16;
		} else {
			height = size;
		}
		Bitmap foreground = null;
		Bitmap background = null;
		Bitmap output = null;
		try {
			String iconAsset = theme.foreground;
			// The foreground is decoded at 72% of the shorter side, with a minimum of 1. Example:
			// a 720 rectangle is 405 high, so the minimum side is round(291.6) = 292.
			foreground = decodeAsset(Math.max(1, Math.round(Math.min(size, height) * 0.72F)), context, iconAsset);
			// The transparent form and themes without a background asset skip the background.
			if (!"transparent".equals(form) && !backgroundAsset.isEmpty()) {
				background = decodeAsset(size, context, backgroundAsset);
			}
			Bitmap.Config config = Bitmap.Config.ARGB_8888;
			output = Bitmap.createBitmap(size, height, config);
			Canvas canvas = new Canvas(output);
			Paint paint = new Paint("pixel".equals(theme.style) ? 1 : 3);
			float side = Math.min(size, height);
			// The inset is 14% of the shorter side on every edge of the foreground area.
			float inset = side * 0.14F;
			Path path = new Path();
			// Builds the clip path used by the mask below. A circle takes the shorter side as its
			// diameter and sits centred, and other shapes use a squircle over the full rectangle.
			if ("circle".equals(shape)) {
				path.addCircle(size / 2.0F, height / 2.0F, side / 2.0F, Path.Direction.CW);
			} else {
				float width = size;
				float tall = height;
				RoundedShapes.buildSquircle(path, new RectF(0.0F, 0.0F, width, tall),
						RoundedShapes.squircleRadius(width, tall));
			}
			if (background != null) {
				float width = size;
				float tall = height;
				// The background is scaled to cover, meaning the larger ratio fills both axes and
				// overflows centred. Example: a 300x200 image on a 512x512 tile scales by 2.56 to
				// 768x512 and starts at x = -128.
				float scale = Math.max(width / background.getWidth(), tall / background.getHeight());
				float scaledWidth = background.getWidth() * scale;
				float scaledHeight = background.getHeight() * scale;
				canvas.drawBitmap(background, null,
						new RectF((width - scaledWidth) / 2.0F, (tall - scaledHeight) / 2.0F,
								(width + scaledWidth) / 2.0F, (tall + scaledHeight) / 2.0F), paint);
			}
			boolean textForm = "text".equals(form);
			RectF area;
			// The text form keeps the left 48% for the image. The label starts at 52% of the width
			// and is ellipsized to 43% of it.
			if (textForm) {
				area = new RectF(inset, inset, size * 0.48F, height - inset);
			} else {
				area = new RectF(inset, inset, size - inset, height - inset);
			}
			// fitRect returns coordinates relative to the area's origin, so the area's left and
			// top are added.
			float[] placement = fitRect(foreground.getWidth(), foreground.getHeight(), area.width(), area.height());
			float left = area.left;
			float top = area.top;
			canvas.drawBitmap(foreground, null,
					new RectF(placement[0] + left, placement[1] + top, left + placement[2], top + placement[3]),
					paint);
			if (textForm) {
				String label = primaryLabel ? theme.name : theme.englishName;
				paint.setTypeface(Typeface.create("sans-serif", 0));
				// Text height is 15% of the shorter side. Subtracting half of ascent plus descent
				// centres the glyph box on the tile's middle.
				paint.setTextSize(side * 0.15F);
				paint.setColor(-1);
				float width = size;
				String text = TextUtils.ellipsize(label, new TextPaint(paint), 0.43F * width,
						TextUtils.TruncateAt.END).toString();
				Paint.FontMetrics fontMetrics = paint.getFontMetrics();
				paint.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(text, width * 0.52F,
						height / 2.0F - (fontMetrics.ascent + fontMetrics.descent) / 2.0F, paint);
			}
			// The white path is drawn into a mask, and DST_IN keeps only the already-drawn pixels
			// inside it. That clips background, foreground and text to the shape in one pass.
			Bitmap mask = Bitmap.createBitmap(size, height, config);
			try {
				Paint maskPaint = new Paint(1);
				maskPaint.setColor(-1);
				new Canvas(mask).drawPath(path, maskPaint);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				canvas.drawBitmap(mask, 0.0F, 0.0F, paint);
				paint.setXfermode(null);
			} finally {
				mask.recycle();
			}
		} catch (Throwable error) {
			if (foreground != null) {
				foreground.recycle();
			}
			if (background != null) {
				background.recycle();
			}
			if (output != null) {
				output.recycle();
			}
			throw error;
		}
		foreground.recycle();
		if (background != null) {
			background.recycle();
		}
		return output;
	}

	public static Bitmap createPreviewBitmap(Context context, String label, String id) {
		// The watch-tv card stretches its artwork over the whole 360x203 card and shifts it 2
		// pixels down. Clamped tiling repeats the top row into the gap.
		if ("quiet:watch-tv".equals(id)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 2;
			Bitmap artwork = BitmapFactory.decodeResource(context.getResources(), 2131099652, options);
			Bitmap cover = Bitmap.createBitmap(360, 203, Bitmap.Config.ARGB_8888);
			Shader shader = new BitmapShader(artwork, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			Matrix matrix = new Matrix();
			matrix.setScale(360.0F / artwork.getWidth(), 203.0F / artwork.getHeight());
			matrix.postTranslate(0.0F, 2.0F);
			shader.setLocalMatrix(matrix);
			Paint paint = new Paint(3);
			paint.setShader(shader);
			new Canvas(cover).drawRect(0.0F, 0.0F, 360.0F, 203.0F, paint);
			artwork.recycle();
			return cover;
		}
		boolean wallpapers = "quiet:wallpapers".equals(id);
		boolean desktopSettings = "quiet:desktop-settings".equals(id);
		Bitmap cover = Bitmap.createBitmap(360, 203, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cover);
		Paint paint = new Paint(3);
		// Other cards use a gradient chosen by id, with the icon and label centred together as one
		// block.
		int startColor = wallpapers ? -15160172 : desktopSettings ? -15173377 : -29939;
		int endColor = wallpapers ? -16222619 : desktopSettings ? -15710787 : -3519726;
		paint.setShader(new LinearGradient(0.0F, 0.0F, 360.0F, 203.0F, startColor, endColor, Shader.TileMode.CLAMP));
		canvas.drawRect(0.0F, 0.0F, 360.0F, 203.0F, paint);
		paint.setShader(null);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
				wallpapers ? 2131099651 : desktopSettings ? 2131099648 : 2131099649, options);
		paint.setTypeface(Typeface.create("sans-serif", 1));
		paint.setTextSize(34.0F);
		paint.setColor(-1);
		float measureText = paint.measureText(label);
		// Text wider than 172 at size 34 is shrunk in proportion, since 5848 = 172 × 34. Example:
		// a measured width of 215 gives size 27.2, which brings the width back to about 172.
		if (measureText > 172.0F) {
			paint.setTextSize(5848.0F / measureText);
			measureText = paint.measureText(label);
		}
		// The block is a 144-pixel icon slot, a 12-pixel gap and then the text, so its left edge
		// is (360 - 156 - textWidth) / 2, which equals (204 - textWidth) / 2.
		float offset = (204.0F - measureText) / 2.0F;
		float iconSize;
		if (!desktopSettings && !wallpapers) {
			iconSize = 132.0F;
		} else {
			iconSize = 144.0F;
		}
		// The icon is centred inside its 144-pixel slot, so a 132-pixel icon starts 6 pixels in.
		float iconLeft = (144.0F - iconSize) / 2.0F + offset;
		canvas.drawBitmap(icon, null,
				new RectF(iconLeft, (203.0F - iconSize) / 2.0F, iconLeft + iconSize, (iconSize + 203.0F) / 2.0F),
				paint);
		icon.recycle();
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		canvas.drawText(label, offset + 156.0F, (203.0F - fontMetrics.ascent - fontMetrics.descent) / 2.0F, paint);
		return cover;
	}

	/** Fits the bitmap into a square of the given shape, filling transparent edges unless the form is transparent. */
	public static Bitmap frameBitmap(Bitmap source, String shape, String form, int size) {
		Bitmap filled = null;
		Bitmap output;
		try {
			// Edge filling works on a pixel copy, so the caller's source bitmap is never changed.
			// The transparent form keeps its translucent edges.
			if (!"transparent".equals(form)) {
				int width = source.getWidth();
				int height = source.getHeight();
				int[] pixels = new int[width * height];
				source.getPixels(pixels, 0, width, 0, 0, width, height);
				fillEdges(width, height, pixels);
				filled = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
			}
			Shader shader = new BitmapShader(filled == null ? source : filled, Shader.TileMode.CLAMP,
					Shader.TileMode.CLAMP);
			float side = size;
			// Uses a contain scale with the image centred. Example: 720x405 into 512 scales by
			// about 0.711 to 512x288, offset 112 pixels down. Clamped tiling extends the edge rows
			// over the remaining space, which is why those rows were made opaque first.
			float scale = Math.min(side / source.getWidth(), side / source.getHeight());
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			matrix.postTranslate((side - source.getWidth() * scale) / 2.0F, (side - source.getHeight() * scale) / 2.0F);
			shader.setLocalMatrix(matrix);
			output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Paint paint = new Paint(3);
			paint.setShader(shader);
			float radius;
			// A circle is drawn as a squircle whose radius is half the side.
			if ("circle".equals(shape)) {
				radius = side / 2.0F;
			} else {
				radius = RoundedShapes.squircleRadius(side, side);
			}
			RoundedShapes.drawSquircle(new Canvas(output), new RectF(0.0F, 0.0F, side, side), radius, radius, paint);
		} finally {
			// Only the temporary copy is recycled, and the source remains owned by the caller.
			if (filled != null) {
				filled.recycle();
			}
		}
		return output;
	}

	/**
	 * Status 0 is reported as success that has not been checked, -1 as waiting for user
	 * confirmation, and the MIN_VALUE sentinel as unknown. Any other status is classified by
	 * ComponentChecker.
	 */
	public static String describeInstallStatus(int status, int legacyStatus, String message) {
		return new StringBuilder("statusNamespace=package_installer status=").append(formatStatus(status))
				.append(" legacyStatus=").append(formatStatus(legacyStatus)).append(" platformReason=")
				.append(ComponentChecker.platformReason(message, legacyStatus)).append(" systemOutcome=")
				.append(status == 0 ? "reported_success_unverified"
						: status == -1 ? "pending_confirmation"
								: status == Integer.MIN_VALUE ? "unknown"
										: ComponentChecker.classifyInstallStatus(status, legacyStatus, message))
				.toString();
	}

	public static void animatePressChildren(ViewGroup group, boolean focused) {
		for (int index = 0; index < group.getChildCount(); index++) {
			View child = group.getChildAt(index);
			// Focus and press scales multiply, so a focused and pressed row reaches 1.02 × 0.985 ≈
			// 1.005. Pressing animates in 80 ms and releasing in 140 ms.
			float focusScale = focused && !animationsDisabled() ? 1.02F : 1.0F;
			float pressScale =
					(group.isPressed() && !animationsDisabled()) ? 0.985F : 1.0F;
			ViewAnimations.animateScale(child, focusScale * pressScale, group.isPressed() ? 80L : 140L);
		}
	}

	public static String safeToken(String value) {
		// Accepts 1 to 100 letters, digits, underscores, dots or hyphens. Null, empty and longer
		// values, or values with spaces, become "unknown". Example: "1.2.3-beta" passes, while
		// "1.2 beta" does not.
		if (value != null && value.matches("[A-Za-z0-9_.-]{1,100}")) {
			return value;
		}
		return "unknown";
	}

	public static boolean sameCoverSource(JSONObject first, JSONObject second) {
		// Only two generated covers or two library covers can match, each compared on seven keys.
		// optString treats a missing key as "", and uploads or mixed sources always give false.
		if (isGeneratedCover(first) && isGeneratedCover(second)) {
			String[] keys = {"source", "style", "shape", "form", "frameVersion", "originalKey", "fit"};
			for (int index = 0; index < 7; index++) {
				String key = keys[index];
				if (!first.optString(key).equals(second.optString(key))) {
					return false;
				}
			}
			return true;
		}
		if (isLibraryCover(first) && isLibraryCover(second)) {
			String[] keys = {"source", "theme", "style", "shape", "form", "catalogVersion", "fit"};
			for (int index = 0; index < 7; index++) {
				String key = keys[index];
				if (!first.optString(key).equals(second.optString(key))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public static int normalizeStatus(int platformStatus) {
		// Clamps first, then folds some values together: 5 and 12 become 4, 6 becomes 13, and 8
		// and 9 become 11. Example: 1 clamps to 0 and stays 0.
		switch (clampStatus(platformStatus)) {
			case 5:
				return 4;
			case 6:
				return 13;
			case 8:
			case 9:
				return 11;
			case 12:
				return 4;
			default:
				return clampStatus(platformStatus);
		}
	}

	public static void showComponentDialog(
			final AppManagementActivity activity, final String device) {
		// The view focused before opening is handed to the dismiss listener.
		final View opener = activity.getCurrentFocus();
		final ComponentManager components = ComponentManager.getInstance(
				activity);
		// The weather device gets its own title and uninstall wording, and every other device gets
		// the network-setup title and a continue button.
		String title =
				device.equals("weather")
						? activity.useChineseText ? "动态天气壁纸组件"
								: "Dynamic weather wallpaper component"
						: "Tailscale 组网";
		final SheetDialog sheet = new SheetDialog(activity, title, null);
		String closeLabel = activity.useChineseText ? "关闭" : "Close";
		Dialog dialog = sheet.dialog;
		final AlphaFadeView close = sheet.addCloseButton(closeLabel, dialog::dismiss);
		sheet.setActionsVisible(true);
		int topPadding = activity.toPixels(14.4F);
		final LinearLayout body = sheet.contentLayout;
		body.setPadding(0, topPadding, 0, 0);
		TextView state =
				activity.createTextView("", 16);
		TextView summary = activity.createDimmedText("", 13);
		state.setTag("component-state");
		summary.setTag("component-message");
		summary.setLineSpacing(activity.toPixels(4.0F), 1.0F);
		body.addView(state);
		activity.addSpacer(body, 8.0F);
		body.addView(summary);
		if (device.equals("weather")) {
			activity.addSpacer(body, 12.0F);
			TextView requirement = activity.createDimmedText(
					activity.useChineseText
							? "实时天气会占用更多内存和图形性能。\n仅建议高性能电视开启，老旧或低配置电视建议使用静态壁纸。\n最低要求：安卓 5.0 及以上，支持 "
									+ "OpenGL ES 3.0。系统版本达标不代表运行流畅。"
							: "Live weather uses more memory and graphics processing.\n"
									+ "Recommended only for high-performance TVs. Use a static wallpaper "
									+ "on older or lower-spec TVs.\nRequires Android 5.0 or later and "
									+ "OpenGL ES 3.0. Meeting the OS requirement does not guarantee "
									+ "smooth performance.",
					13);
			requirement.setTag("component-requirements");
			requirement.setLineSpacing(activity.toPixels(4.0F), 1.0F);
			body.addView(requirement);
		}
		ProgressBar progress =
				new ProgressBar(
						activity,
						null,
						android.R.attr.progressBarStyleHorizontal);
		progress.setMax(100);
		progress.setTag("component-progress");
		LinearLayout.LayoutParams barParams =
				new LinearLayout.LayoutParams(
						-1, activity.toPixels(5.0F));
		barParams.topMargin = activity.toPixels(14.0F);
		body.addView(progress, barParams);
		final AlphaFadeView primary =
				sheet.addButtonToBar(
						device.equals("weather")
								? activity.useChineseText ? "卸载" : "Uninstall"
								: activity.useChineseText
										? "继续组网设置"
										: "Continue remote setup",
						new DispatchTask4(device, activity, sheet, 22));
		// The secondary button starts with an empty label.
		final AlphaFadeView secondary =
				sheet.addButtonToBar("", new DispatchTask4(components, device, activity, 23));
		sheet.buttonBar
				.getLayoutParams()
				.height =
				activity.toPixels(37.0F);
		// Both buttons share the bar with equal weight, separated by a 10.24 dp gap. Up goes to
		// Close, and down targets the button itself, so focus does not leave the bar downward.
		for (Button button : new Button[] {primary, secondary}) {
			Field viewField = ViewFields.cachedField;
			button.setId(View.generateViewId());
			button.setTextSize(0, activity.uiScale * 13.824F);
			LinearLayout.LayoutParams params =
					(LinearLayout.LayoutParams)
							button.getLayoutParams();
			params.width = 0;
			params.weight = 1.0F;
			params.leftMargin =
					button == primary ? 0 : activity.toPixels(10.24F);
			button.setLayoutParams(params);
			button.setNextFocusUpId(close.getId());
			button.setNextFocusDownId(button.getId());
		}
		primary.setTag(
				device.equals("weather") ? "component-uninstall"
						: "component-return");
		secondary.setTag("component-action");
		secondary.setBackgroundDrawable(
				new RoundedDrawable(
						activity.uiScale, 999.0F, 999.0F, 0x29FFFFFF, 0x1FFFFFFF, false, false));
		// Left and right focus stay inside the pair, with each end pointing at itself.
		primary.setNextFocusLeftId(primary.getId());
		primary.setNextFocusRightId(secondary.getId());
		secondary.setNextFocusLeftId(primary.getId());
		secondary.setNextFocusRightId(secondary.getId());
		close.setNextFocusDownId(secondary.getId());
		final ComponentRowBinder binder =
				new ComponentRowBinder(
						components,
						device,
						state,
						activity,
						summary,
						progress,
						secondary,
						primary,
						close);
		final DialogDismissTask2 listener =
				new DialogDismissTask2(
						components,
						binder,
						activity,
						opener,
						device,
						1);
		dialog.setOnDismissListener(listener);
		// The binder is registered with the component manager before the sheet is shown. It
		// receives every view it updates, including both buttons and Close.
		components.addListener(binder);
		// The initial focus uses the buttons' enabled states at this moment: secondary first, then
		// primary, then Close.
		View first =
				secondary.isEnabled()
						? secondary
						: primary.isEnabled() ? primary : close;
		sheet.show(first);
	}

	/**
	 * Builds a socket factory that trusts every issuer the default system trust manager accepts,
	 * plus one extra certificate read from the stream. Each system issuer gets a unique "system-N"
	 * alias from the counter. GeneralSecurityException is wrapped in IOException, and IOException
	 * from reading the stream propagates. The stream is not closed here.
	 */
	public static UpdateRecord createWallpaperSocketFactory(InputStream certificate) throws IOException {
		try {
			TrustManagerFactory systemFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			systemFactory.init((KeyStore) null);
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			int index = 0;
			for (TrustManager manager : systemFactory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					for (X509Certificate issuer : ((X509TrustManager) manager).getAcceptedIssuers()) {
						keyStore.setCertificateEntry("system-" + index, issuer);
						index++;
					}
				}
			}
			keyStore.setCertificateEntry("digicert-global-root-g2",
					CertificateFactory.getInstance("X.509").generateCertificate(certificate));
			TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustFactory.init(keyStore);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trustFactory.getTrustManagers(), null);
			SSLSocketFactory socketFactory = context.getSocketFactory();
			return new UpdateRecord(socketFactory);
		} catch (GeneralSecurityException error) {
			throw new IOException("Wallpaper certificate initialization failed", error);
		}
	}

	/**
	 * observedElapsedMs is read at logging time. Its difference from startedElapsedMs is the time
	 * since the attempt began only if the caller also took that value from
	 * SystemClock.elapsedRealtime.
	 */
	public static void logInstallStage(String source, String attempt, String route, String stage, int session,
			long startedElapsedMs, String identity, String detail) {
		DiagnosticLog2.logInfo("install.evidence.".concat(stage),
				TagKeys.join("source=", source, " attempt=").append(safeToken(attempt))
						.append(" route=").append(route).append(" stage=").append(stage).append(" session=")
						.append(session).append(" startedElapsedMs=").append(startedElapsedMs)
						.append(" observedElapsedMs=").append(SystemClock.elapsedRealtime()).append(" ")
						.append(identity).append(" ").append(detail).toString());
	}

	/**
	 * Order matters here. Any earlier session is abandoned first, and the new session id is
	 * written to preferences before any bytes are sent. This way a crash leaves a record that
	 * `abandonReceivedInstall` can clean up. Status -3 marks a created session and -2 a committed
	 * one. `hasActiveInstallSession` treats any negative status as unfinished.
	 */
	public static void installReceivedApk(Context context, String fileName, ApkInfo apk, File file,
			CancelCheck cancel, String attempt, long started) throws IOException {
		// The identity text is logged at every stage and stored in the record so later steps can
		// repeat it.
		String identity = buildDiagnosticIdentity(apk);
		String sha256 = apk.digest;
		long size = apk.fileSize;
		logInstallStage("received_apk", attempt, "session", "begin", -1, started, identity, "");
		// A previous session that cannot be abandoned raises IOException here, before a new
		// session exists.
		abandonReceivedInstall(context);
		PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
		// Failures up to createSession happen outside the try below, so they are not logged as
		// "failed" and leave no record behind.
		if (packageInstaller == null) {
			throw new UnsupportedOperationException();
		}
		PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(1);
		params.setAppPackageName(apk.packageName);
		params.setSize(size);
		int sessionId = packageInstaller.createSession(params);
		// A random suffix gives each attempt its own broadcast action. Together with sessionId as
		// the request code, it keeps this result separate from earlier attempts.
		String action = context.getPackageName() + ".RECEIVED_APK." + UUID.randomUUID();
		// The record is committed synchronously. If the write fails, the new session is abandoned
		// at once so that no session exists without a record.
		if (!context.getSharedPreferences("received-apk-install", 0).edit().putInt("session", sessionId)
				.putString("file", fileName).putString("action", action).putInt("status", -3)
				.putLong("baseline", apk.installedUpdateTime).putString("hash", sha256)
				.putString("diagnosticAttempt", attempt).putString("diagnosticIdentity", identity)
				.putLong("diagnosticStarted", started).commit()) {
			packageInstaller.abandonSession(sessionId);
			throw new IOException("\u65e0\u6cd5\u4fdd\u5b58\u5b89\u88c5\u72b6\u6001");
		}
		try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
			logInstallStage("received_apk", attempt, "session", "created", sessionId, started, identity, "");
			try (FileInputStream input = new FileInputStream(file)) {
				// copyVerified checks the size and SHA-256 while streaming. fsync makes the
				// written bytes durable before the session is committed.
				try (OutputStream output = session.openWrite("base.apk", 0L, apk.fileSize)) {
					InstallSupport.copyVerified(input, output, size, sha256);
					session.fsync(output);
					logInstallStage("received_apk", attempt, "session", "written", sessionId, started, identity,
							"fsync=true");
				}
			}
			// Cancellation is checked after writing and before commit. InterruptedIOException
			// takes the failure path, which abandons the session.
			if (!cancel.shouldContinue()) {
				throw new InterruptedIOException();
			}
			PendingIntent broadcast = PendingIntent.getBroadcast(context, sessionId,
					new Intent(context, ApkInstallReceiver.class).setAction(action), 134217728);
			// Status -2 is stored before commit, so a crash after commit still leaves a record
			// marked as committed.
			if (!context.getSharedPreferences("received-apk-install", 0).edit().putInt("status", -2).commit()) {
				throw new IOException("\u65e0\u6cd5\u4fdd\u5b58\u5b89\u88c5\u72b6\u6001");
			}
			session.commit(broadcast.getIntentSender());
			logInstallStage("received_apk", attempt, "session", "submitted", sessionId, started, identity, "");
		} catch (IOException | RuntimeException error) {
			logInstallStage("received_apk", attempt, "session", "failed", sessionId, started, identity,
					"type=".concat(error.getClass().getSimpleName()));
			abandonReceivedInstall(context);
			throw error;
		}
	}

	/**
	 * Short status of an optional component row, from the JSON of ComponentManager.describeComponent:
	 * its state, with the version once it is ready.
	 */
	public static String describeWeatherState(JSONObject status) {
		String version = status.optString("version");
		// A missing state gives "" and falls to the default text. For ready, a pending update is
		// reported before the version is considered.
		switch (status.optString("state")) {
			case "unsupported": return "\u4e0d\u652f\u6301";
			case "checking": return "\u6b63\u5728\u8bfb\u53d6\u7ec4\u4ef6\u4fe1\u606f";
			case "downloading": return "\u6b63\u5728\u4e0b\u8f7d";
			case "verifying": return "\u6b63\u5728\u6821\u9a8c";
			case "ready":
				if (status.optBoolean("updatePending")) return "\u6709\u65b0\u7248\u672c";
				return version.isEmpty() ? "\u5df2\u5c31\u7eea" : "\u5df2\u5c31\u7eea " + version;
			case "failed": return "\u4e0b\u8f7d\u5931\u8d25";
			case "cancelled": return "\u5df2\u53d6\u6d88";
			case "removing": return "\u6b63\u5728\u5378\u8f7d";
			case "remove_failed": return "\u5378\u8f7d\u672a\u5b8c\u6210";
			default: return "\u672a\u4e0b\u8f7d";
		}
	}

	public static void uninstallWeatherResource(Context context) throws IOException {
		Context app = context.getApplicationContext();
		ComponentManager components = ComponentManager.getInstance(app);
		SettingsTask2 task = new SettingsTask2(app, 8);
		// Runs under the manager's lock so that the status check and the switch to removing happen
		// atomically.
		synchronized (components) {
			if (!components.deviceTarget.equals("tv")) {
				throw new IOException("\u5929\u6c14\u8d44\u6e90\u4fdd\u5b58\u5728\u7535\u89c6");
			}
			ComponentState weather = (ComponentState) components.states.get("weather");
			// A removal already in progress returns without doing anything, so repeated requests
			// are harmless. Active checking, downloading or verifying must be cancelled first.
			if (!weather.status.equals("removing")) {
				if (Arrays.asList(new String[] {"checking", "downloading", "verifying"}).contains(weather.status)) {
					throw new IOException(
							"\u8bf7\u5148\u53d6\u6d88\u4e0b\u8f7d\uff0c\u7b49\u5f85\u505c\u6b62\u540e\u518d\u5378\u8f7d");
				}
				// The pending flag is stored before any in-memory change. A failed commit
				// therefore throws with the component state untouched.
				if (!components.prefs.edit()
						.putBoolean("weather.uninstallPending", true)
						.commit()) {
					throw new IOException("\u65e0\u6cd5\u4fdd\u5b58\u5378\u8f7d\u72b6\u6001");
				}
				weather.installed = true;
				weather.status = "removing";
				weather.message = "\u6b63\u5728\u5378\u8f7d\u5929\u6c14\u8d44\u6e90";
				// Each removal request gets a fresh random stage token before listeners are
				// notified and the background task is queued.
				weather.stage =
						UUID.randomUUID().toString();
				components.notifyChanged();
				components.executor.execute(
						new app.action.DispatchTask(
								components,
								task,
								weather,
								5));
			}
		}
	}

	public static void applyPressFeedback(View view, boolean focused) {
		if (view == null) {
			return;
		}
		// Feedback depends on the background type. Stateful dock tiles lift and grow, rounded
		// tiles scale, layered backgrounds only react to presses, and any other background gets no
		// animation.
		if (view.getBackground() instanceof DockDrawable) {
			if (((DockDrawable) view.getBackground()).stateful) {
				boolean lifted = focused && !animationsDisabled();
				view.setOutlineProvider(FocusOutlines.provider);
				// Focused dock tiles scale to 1.12 and get an elevation of 22% of their layout
				// height, for example 22 for a height of 100.
				view.setElevation(lifted ? view.getLayoutParams().height * 0.22F : 0.0F);
				ViewAnimations.animateScale(view,
						(lifted ? 1.12F : 1.0F) * (!view.isPressed() || animationsDisabled() ? 1.0F : 0.985F),
						view.isPressed() ? 80L : 140L);
			}
		} else if (view.getBackground() instanceof RoundedDrawable) {
			// Rounded containers with inset enabled animate their children instead of themselves.
			if (((RoundedDrawable) view.getBackground()).insetEnabled && view instanceof ViewGroup) {
				animatePressChildren((ViewGroup) view, focused);
				return;
			}
			// Management tabs, tagged with the "management-tab-" prefix, grow to 1.06 when focused
			// and other rounded views to 1.02.
			float focusScale = focused && !animationsDisabled()
					? view.getTag() instanceof String && ((String) view.getTag()).startsWith("management-tab-")
							? 1.06F
							: 1.02F
					: 1.0F;
			ViewAnimations.animateScale(view,
					focusScale * (!view.isPressed() || animationsDisabled() ? 1.0F : 0.985F),
					view.isPressed() ? 80L : 140L);
		} else if (view.getBackground() instanceof LayerDrawable) {
			ViewAnimations.animateScale(view, !view.isPressed() || animationsDisabled() ? 1.0F : 0.985F,
					view.isPressed() ? 80L : 140L);
		}
	}

	public static boolean isUploadCover(JSONObject cover) {
		return cover != null && "upload".equals(cover.optString("source"));
	}

	public static void abandonReceivedInstall(Context context) throws IOException {
		// With no recorded session (-1), only the preferences are cleared.
		int session = context.getSharedPreferences("received-apk-install", 0).getInt("session", -1);
		if (session >= 0) {
			try {
				PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
				// Only a session that still exists is abandoned. A RuntimeException becomes
				// IOException and leaves the record in place for a later retry.
				if (packageInstaller.getSessionInfo(session) != null) {
					packageInstaller.abandonSession(session);
				}
			} catch (RuntimeException error) {
				throw new IOException(
						"\u4e0a\u6b21\u5b89\u88c5\u4efb\u52a1\u65e0\u6cd5\u7ed3\u675f\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
			}
		}
		// Clears the whole record, including status, hash and diagnostics. The commit result is
		// not checked.
		context.getSharedPreferences("received-apk-install", 0).edit().clear().commit();
		lastExternalIntent = null;
	}

	public static JSONObject uploadCover(String shape) throws JSONException {
		// Rectangles use 720x405 and other shapes 512x512, the same sizes validateCoverSpec
		// requires for upload covers.
		return new JSONObject().put("source", "upload").put("shape", shape).put("fit", "contain")
				.put("width", "rectangle".equals(shape) ? 720 : 512)
				.put("height", "rectangle".equals(shape) ? 405 : 512);
	}

	public static JSONObject buildActionJson(
			String id,
			String label,
			String blockedReason,
			String detail,
			String role)
			throws JSONException {
		// enabled is derived from the reason being empty, so one value both blocks the action and
		// explains why. A null reason throws NullPointerException.
		return new JSONObject().put("id", id).put("title", label).put("enabled", blockedReason.isEmpty())
				.put("reason", blockedReason).put("explanation", detail).put("scope", role);
	}

	public static int clampStatus(int platformStatus) {
		// Keeps 0 to 14 except 1 and 2. Everything else, including negative values, becomes 0, for
		// example 2 gives 0 and 15 gives 0.
		return platformStatus >= 0
						&& platformStatus < 15
						&& platformStatus != 1
						&& platformStatus != 2
				? platformStatus
				: 0;
	}

	public static boolean hasActiveInstallSession(Context context) {
		int session = context.getSharedPreferences("received-apk-install", 0).getInt("session", -1);
		// A missing status defaults to -3, so a session without a status counts as unfinished.
		if (session >= 0 && context.getSharedPreferences("received-apk-install", 0).getInt("status", -3) < 0) {
			try {
				PackageInstaller.SessionInfo sessionInfo = context.getPackageManager().getPackageInstaller()
						.getSessionInfo(session);
				// A session the installer no longer knows, or one that is no longer active, is
				// reported as finished.
				if (sessionInfo == null) {
					return false;
				}
				if (!sessionInfo.isActive()) {
					return false;
				}
			} catch (RuntimeException error) {
				// The session state cannot be read; it is treated as still active.
			}
			return true;
		}
		return false;
	}

	public static void validateCoverSpec(JSONObject cover, int backupVersion) throws IOException, JSONException {
		// The allowed key set depends on the cover source, and covers without a known source allow
		// only file, width and height.
		DesktopBackup.checkKnownKeys(cover,
				DesktopBackup.toKeySet(isLibraryCover(cover)
						? "file width height source theme style shape form catalogVersion fit"
						: isGeneratedCover(cover)
								? "file width height source style shape form frameVersion originalKey fit"
								: isUploadCover(cover) ? "file width height source shape fit" : "file width height"));
		String[] sizeKeys = {"width", "height"};
		// Width and height must be stored as integral JSON numbers; a double such as 512.0 fails
		// here.
		for (int index = 0; index < 2; index++) {
			String key = sizeKeys[index];
			DesktopBackup.require("\u5c01\u9762\u5c3a\u5bf8\u7c7b\u578b\u65e0\u6548",
					cover.get(key) instanceof Integer || cover.get(key) instanceof Long);
		}
		// The file name must be "cover-", 36 characters of lowercase hex or hyphens, then ".png".
		DesktopBackup.require("\u5c01\u9762\u6587\u4ef6\u540d\u65e0\u6548",
				cover.getString("file").matches("cover-[a-f0-9-]{36}\\.png"));
		// Covers without a known source are older covers and must be exactly 720x406.
		if (!isLibraryCover(cover) && !isUploadCover(cover) && !isGeneratedCover(cover)) {
			DesktopBackup.require("\u65e7\u5c01\u9762\u5c3a\u5bf8\u65e0\u6548",
					cover.getInt("width") == 720 && cover.getInt("height") == 406);
			return;
		}
		String shape = cover.getString("shape");
		DesktopBackup.require("\u56fe\u6807\u5f62\u72b6\u65e0\u6548",
				IconPackManifest.contains(shape, IconPackManifest.shapes) && "contain".equals(cover.getString("fit")));
		// Each source needs a minimum backup version: 3 for uploads, 6 for generated covers and 2
		// for library covers. A missing key makes getString or getInt throw JSONException.
		if (isUploadCover(cover)) {
			DesktopBackup.require("\u6b64\u5907\u4efd\u7248\u672c\u4e0d\u652f\u6301\u4e0a\u4f20\u56fe\u6807",
					backupVersion >= 3);
		} else if (isGeneratedCover(cover)) {
			DesktopBackup.require("\u6b64\u5907\u4efd\u7248\u672c\u4e0d\u652f\u6301\u81ea\u52a8\u751f\u6210\u56fe\u6807",
					backupVersion >= 6);
			// Generated covers need an integer frameVersion of at least 1, a 64-character
			// lowercase hex originalKey, a valid style id and a form allowed for the shape.
			DesktopBackup.require("\u751f\u6210\u56fe\u6807\u4fe1\u606f\u65e0\u6548",
					cover.get("frameVersion") instanceof Integer && cover.getInt("frameVersion") >= 1
							&& cover.getString("originalKey").matches("[a-f0-9]{64}")
							&& IconPackManifest.isValidId(cover.getString("style"))
							&& IconPackManifest.contains(cover.getString("form"), IconPackManifest.modesForShape(shape)));
		} else {
			DesktopBackup.require("\u56fe\u5e93\u7d20\u6750\u7248\u672c\u7c7b\u578b\u65e0\u6548",
					cover.get("catalogVersion") instanceof Integer || cover.get("catalogVersion") instanceof Long);
			DesktopBackup.require("\u56fe\u5e93\u5c01\u9762\u4fe1\u606f\u65e0\u6548",
					backupVersion >= 2 && cover.getString("theme").matches("[a-z][a-z0-9-]{0,47}")
							&& IconPackManifest.isValidId(cover.getString("style"))
							&& IconPackManifest.contains(cover.getString("form"), IconPackManifest.labelModes)
							&& cover.getInt("catalogVersion") >= 1);
		}
		// Final size rule shared by every sourced cover: 720x405 for rectangles and 512x512
		// otherwise.
		DesktopBackup.require("\u56fe\u5e93\u5c01\u9762\u5c3a\u5bf8\u65e0\u6548",
				cover.getInt("width") == (!"rectangle".equals(shape) ? 512 : 720)
						&& cover.getInt("height") == ("rectangle".equals(shape) ? 405 : 512));
	}

	public static Bitmap renderAddTile(String label) {
		Bitmap tile = Bitmap.createBitmap(360, 203, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tile);
		Paint paint = new Paint(1);
		paint.setTypeface(Typeface.create("sans-serif", 0));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(33.0F);
		float measureText = paint.measureText(label);
		// Shrinks the label in proportion to fit 312 pixels, since 10296 = 312 × 33. The measured
		// width is not refreshed afterwards.
		if (measureText > 312.0F) {
			paint.setTextSize(10296.0F / measureText);
		}
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// The block is a 76-pixel circle, a 24-pixel gap and the text, centred vertically in 203,
		// which gives a top of (103 - textHeight) / 2. The circle centre sits 38 below that top.
		float top = (103.0F - (fontMetrics.descent - fontMetrics.ascent)) / 2.0F;
		float centerY = top + 38.0F;
		paint.setColor(268435455);
		canvas.drawCircle(180.0F, centerY, 38.0F, paint);
		paint.setColor(-1);
		paint.setStrokeWidth(3.6F);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// Two 30-pixel strokes centred on the circle form the plus sign.
		canvas.drawLine(165.0F, centerY, 195.0F, centerY, paint);
		canvas.drawLine(180.0F, centerY - 15.0F, 180.0F, centerY + 15.0F, paint);
		// Subtracting the negative ascent puts the text's top 100 pixels below the block top.
		canvas.drawText(label, 180.0F, top + 76.0F + 24.0F - fontMetrics.ascent, paint);
		return tile;
	}

	public static void writePng(Bitmap bitmap, File file) throws IOException {
		try (FileOutputStream stream = new FileOutputStream(file)) {
			// Quality 100 does not change PNG output, since PNG is lossless.
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
				throw new IOException("\u56fe\u6807\u4fdd\u5b58\u5931\u8d25");
			}
			stream.getFD().sync();
		}
		// Checked after sync. An empty file or one over 1 MiB (1048576 bytes) raises IOException.
		if (file.length() == 0L || file.length() > 1048576L) {
			throw new IOException("\u56fe\u6807\u5927\u5c0f\u8d85\u51fa\u9650\u5236");
		}
	}

	public static float computeAspect(float densityDpi, int widthPx, int heightPx, int orientation) {
		// Non-positive dimensions fall back to 16:9.
		if (widthPx <= 0 || heightPx <= 0) {
			return 16F / 9;
		}
		// A non-positive, NaN or infinite density is replaced by 1.
		float density =
				densityDpi > 0
						&& !Float.isNaN(densityDpi)
						&& !Float.isInfinite(densityDpi)
						? densityDpi : 1.0F;
		float aspect =
				widthPx * density / heightPx;
		// Multiples of 180 keep the ratio and other orientations invert it. Example: 1920x1080
		// with density 1 gives 1.778, and orientation 90 gives 0.5625.
		return orientation % 180 == 0
				? aspect : 1 / aspect;
	}

	/**
	 * Synchronized on the class, so the first caller fills the cache once.
	 */
	public static synchronized boolean supportsOpenGlEs3(Context context) {
		if (gpuCapable != null) {
			return gpuCapable;
		}

		ActivityManager manager =
				(ActivityManager)
						context.getSystemService(
								Context.ACTIVITY_SERVICE);
		// A missing ActivityManager returns false without caching, so a later call checks again.
		if (manager == null) {
			return false;
		}

		// Low-RAM devices are cached as unsupported regardless of their GPU.
		if (manager.isLowRamDevice()) {
			gpuCapable = false;
			return false;
		}

		ConfigurationInfo info =
				manager
						.getDeviceConfigurationInfo();
		gpuCapable =
				info != null
						&& info.reqGlEsVersion
								>= 0x30000;
		return gpuCapable;
	}

	public static void enableOutlineClip(View view) {
		// Every background except RoundedGradientDrawable gets outline clipping.
		if (!(view.getBackground()
				instanceof
				RoundedGradientDrawable)) {
			view.setClipToOutline(
					true);
		}
	}

	public static boolean isContainedCover(JSONObject cover) {
		// Only sourced covers with fit "contain" qualify, and a null cover gives false.
		return (isLibraryCover(cover) || isUploadCover(cover) || isGeneratedCover(cover))
				&& "contain".equals(cover.optString("fit"));
	}

	/** Decodes a PNG asset of at most 720 pixels, downsampled while both sides stay at least the minimum. */
	public static Bitmap decodeAsset(int minimumSide, Context context, String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the bounds, so non-PNG or oversized assets are rejected
		// without decoding pixels.
		options.inJustDecodeBounds = true;
		try (InputStream stream = context.getAssets().open(path)) {
			BitmapFactory.decodeStream(stream, null, options);
		}
		int outWidth = options.outWidth;
		if (outWidth > 0) {
			int outHeight = options.outHeight;
			if (outHeight > 0 && outWidth <= 720 && outHeight <= 720 && "image/png".equals(options.outMimeType)) {
				options.inSampleSize = 1;
				// Doubles the sample size while both halved sides stay at or above minimumSide.
				// Example: 512x512 with a minimum of 200 tries 2 (256, kept), then 4 (128,
				// rejected), and decodes at 256x256.
				while (options.outWidth / (options.inSampleSize * 2) >= minimumSide
						&& options.outHeight / (options.inSampleSize * 2) >= minimumSide) {
					options.inSampleSize = options.inSampleSize * 2;
				}
				options.inJustDecodeBounds = false;
				options.inScaled = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bitmap;
				try (InputStream stream = context.getAssets().open(path)) {
					bitmap = BitmapFactory.decodeStream(stream, null, options);
					if (bitmap == null) {
						throw new IOException("\u56fe\u6807\u7d20\u6750\u65e0\u6cd5\u8bfb\u53d6");
					}
				}
				return bitmap;
			}
		}
		// Zero sizes, sides over 720 and non-PNG assets all end here with the same error as a
		// failed decode.
		throw new IOException("\u56fe\u6807\u7d20\u6750\u65e0\u6cd5\u8bfb\u53d6");
	}

	public static boolean isActivityDestroyed(Activity activity) {
		return activity.isDestroyed();
	}

	public static String disableReason(JSONObject desktopState) {
		// Checks run in priority order. The first blocking condition gives its reason, and ""
		// means disabling is allowed.
		if (desktopState.optBoolean("externalHelper")) {
			return "当前由独立中转助手接管，请先核对原方案。";
		}
		if (desktopState.optBoolean("dependsOnStock")) {
			return "当前接管依赖原桌面，需要保持启用。";
		}
		if (!desktopState.optBoolean("disableAllowed")) {
			return "此机型尚未确认原桌面可禁用，请通过电脑核对适配。";
		}
		return desktopState.optBoolean("canDisable")
						&& desktopState.optBoolean("canRestorePackage")
						&& desktopState.optBoolean("canRestoreComponent")
				? ""
				: "需要支持禁用及精确恢复的电视管理连接。";
	}

	public static boolean dispatchExternal(String detail, Runnable action) {
		// The attempt id is derived from the elapsed clock so that the request and result lines
		// can be matched.
		String message = "attempt=" + OperationTrace.makeAttemptId(SystemClock.elapsedRealtime())
				+ " source=external_entry " + detail;
		DiagnosticLog2.logInfo("external_activity.request", message);
		try {
			// Runs synchronously. Success only means no RuntimeException was thrown, hence the
			// dispatched_unverified result.
			action.run();
		} catch (RuntimeException error) {
			DiagnosticLog2.logError("external_activity.failed", message, error);
			return false;
		}
		DiagnosticLog2.logInfo("external_activity.dispatched", message + " result=dispatched_unverified");
		return true;
	}

	public static int averageColumn(int[] pixels, int row, int width, int radius) {
		// Averages a window of up to radius entries on each side of index row, clipped to the row
		// of width entries that contains it. Zero entries are skipped. Example: width 10, radius 1
		// and row 10 average entries 10 and 11 only, not 9.
		int rowStart = row / width * width;
		int first = Math.max(rowStart, row - radius);
		int red = 0;
		int green = 0;
		int blue = 0;
		int count = 0;
		for (int index = first; index <= Math.min(rowStart + width - 1, row + radius); index++) {
			int color = pixels[index];
			if (color != 0) {
				red += (color >> 16) & 0xFF;
				green += (color >> 8) & 0xFF;
				blue += color & 0xFF;
				count++;
			}
		}
		if (count == 0) {
			return 0;
		}
		// Returns 0 when nothing was counted, otherwise an opaque colour of the integer channel
		// averages.
		return 0xFF000000 | ((red / count) << 16)
				| ((green / count) << 8) | (blue / count);
	}

	/** Replaces the translucent rows above and below each column's opaque run with averaged edge colours. */
	public static void fillEdges(int width, int height, int[] pixels) {
		int[] tops = new int[width];
		int[] bottoms = new int[width];
		int[] edgeColors = new int[width * 2];
		// Margins scale with the image: 1/32 of the height vertically and 1/32 of the width for
		// horizontal smoothing.
		int rowMargin = height / 32;
		int radius = width / 32;
		for (int column = 0; column < width; column++) {
			int bottom = height - 1;
			int top = 0;
			// A pixel counts as opaque when its alpha is at least 250. A column without any opaque
			// pixel is marked -1 and left unchanged.
			while (top < height && pixels[top * width + column] >>> 24 < 250) {
				top++;
			}
			if (top == height) {
				tops[column] = -1;
			} else {
				while (bottom > top && pixels[bottom * width + column] >>> 24 < 250) {
					bottom--;
				}
				// Sample rows move rowMargin inward from the first and last opaque rows without
				// crossing each other. Example: height 405 gives a margin of 12, so a column
				// opaque from row 40 to 360 samples rows 52 and 348.
				tops[column] = Math.min(bottom, top + rowMargin);
				bottoms[column] = Math.max(tops[column], bottom - rowMargin);
				// The sampled colours are made opaque and stored as two rows of width entries, top
				// colours then bottom colours. Columns without samples stay 0 and are skipped when
				// averaging.
				edgeColors[column] = pixels[tops[column] * width + column] | 0xff000000;
				edgeColors[width + column] = 0xff000000 | pixels[bottoms[column] * width + column];
			}
		}
		for (int column = 0; column < width; column++) {
			if (tops[column] >= 0) {
				int topColor = averageColumn(edgeColors, column, width, radius);
				int bottomColor = averageColumn(edgeColors, width + column, width, radius);
				// Rows up to and including the top sample row, and from the bottom sample row to
				// the end, are overwritten with the smoothed colours, margin rows included.
				for (int row = 0; row <= tops[column]; row++) {
					pixels[row * width + column] = topColor;
				}
				for (int row = bottoms[column]; row < height; row++) {
					pixels[row * width + column] = bottomColor;
				}
			}
		}
	}

	public static String classifyNetworkError(Exception error) {
		Throwable cause = error;
		String category = "network";
		boolean certificate = false;
		// Walks at most 8 links of the cause chain. Expired, not-yet-valid and peer-verification
		// errors return immediately.
		for (int depth = 0; cause != null && depth < 8; depth++, cause = cause.getCause()) {
			if (cause instanceof CertificateExpiredException) {
				return "certificate_expired";
			}
			if (cause instanceof CertificateNotYetValidException) {
				return "certificate_not_yet_valid";
			}
			// Other certificate or path errors only set a flag, and at the end that flag wins over
			// any category.
			if (cause instanceof CertificateException || cause instanceof CertPathValidatorException) {
				certificate = true;
			}
			if (cause instanceof SSLPeerUnverifiedException) {
				return "peer_verification";
			}
			// Later causes override earlier categories. Generic SSLException sets "tls" only while
			// the category is still "network", and SSLHandshakeException is tested before it.
			// Example: an IOException wrapping a handshake error that wraps a CertificateException
			// returns "certificate".
			if (cause instanceof SSLHandshakeException
					|| "org.bouncycastle.tls.TlsFatalAlert".equals(cause.getClass().getName())) {
				category = "tls_handshake";
			} else if (cause instanceof SSLProtocolException) {
				category = "tls_protocol";
			} else if (cause instanceof SSLException && "network".equals(category)) {
				category = "tls";
			} else if (cause instanceof SocketTimeoutException) {
				category = "timeout";
			}
		}
		if (certificate) {
			return "certificate";
		}
		return category;
	}

	public static float[] fitRect(
			float contentWidth,
			float contentHeight,
			float maximumWidth,
			float maximumHeight) {
		// Returns left, top, right and bottom of the scaled and centred content inside a box at
		// the origin. Any non-positive size gives four zeros.
		if (contentWidth <= 0 || contentHeight <= 0
				|| maximumWidth <= 0 || maximumHeight <= 0) {
			return new float[] {0, 0, 0, 0};
		}
		// Example: 100x50 content in 200x200 scales by 2 to 200x100 and gives {0, 50, 200, 150}.
		float scale = Math.min(
				maximumWidth / contentWidth,
				maximumHeight / contentHeight);
		float width = contentWidth * scale;
		float height = contentHeight * scale;
		return new float[] {(maximumWidth - width) / 2F, (maximumHeight - height) / 2F,
				(maximumWidth + width) / 2F, (maximumHeight + height) / 2F};
	}

	public static JSONObject generatedCover(String style, String shape, String form, String originalKey)
			throws JSONException {
		// Written with frameVersion 2. validateCoverSpec accepts any integer from 1 up, and
		// sameCoverSource treats a different frameVersion as a different cover.
		return new JSONObject().put("source", "generated").put("style", style).put("shape", shape).put("form", form)
				.put("frameVersion", 2).put("originalKey", originalKey).put("fit", "contain")
				.put("width", "rectangle".equals(shape) ? 720 : 512)
				.put("height", "rectangle".equals(shape) ? 405 : 512);
	}

	public static boolean isGeneratedCover(JSONObject cover) {
		return cover != null && "generated".equals(cover.optString("source"));
	}

	public static String buildDiagnosticIdentity(ApkInfo apk) {
		return describeTarget(apk.packageName, apk.versionName, apk.versionCode, apk.digest, apk.signatures);
	}

	public static String describeTarget(String packageName, String versionName, long versionCode, String sha256,
			Collection signers) {
		String signer;
		// Only the first signer in the collection's iteration order is logged, with the total
		// count beside it. Elements are cast to String.
		if (signers != null && !signers.isEmpty()) {
			signer = (String) signers.iterator().next();
		} else {
			signer = "unknown";
		}
		return new StringBuilder("targetPackage=").append(safeToken(packageName)).append(" targetVersion=")
				.append(safeToken(versionName)).append(" targetCode=").append(versionCode).append(" apkSha256=")
				.append(sha256 == null || !sha256.matches("[a-f0-9]{64}") ? "unknown" : sha256)
				.append(" targetSigner=")
				.append(signer != null && signer.matches("[a-f0-9]{64}") ? signer : "unknown")
				.append(" signerCount=").append(signers == null ? 0 : signers.size()).toString();
	}

	public static void setShowListener(android.app.Dialog dialog, Runnable action) {
		// Below API 33 no listener is registered and the action never runs.
		if (Build.VERSION.SDK_INT >= 33) {
			dialog.setOnShowListener(new DialogShowListener(dialog, action, 0));
		}
	}

	public static boolean isInstalledForUser(ApplicationInfo info) {
		return (info.flags & 0x800000) != 0;
	}

	public static String componentStatusText(JSONObject component) {
		// Removal states are reported first, even for unsupported components. An unsupported
		// component then shows its reason text, which may be empty.
		if (component.optString("state").equals("removing")) {
			return "\u6b63\u5728\u5378\u8f7d";
		}
		if (component.optString("state").equals("remove_failed")) {
			return "\u5378\u8f7d\u672a\u5b8c\u6210";
		}
		if (!component.optBoolean("supported")) {
			return component.optString("reason");
		}
		// A pending update is reported before the download state is considered.
		if (component.optBoolean("updatePending")) {
			return "\u91cd\u542f\u5e94\u7528\u540e\u751f\u6548";
		}
		String state = component.optString("state");
		switch (state) {
			case "verifying":
				return "\u6b63\u5728\u6821\u9a8c";
			case "failed":
				return "\u4e0b\u8f7d\u672a\u5b8c\u6210";
			case "downloading":
				return "\u6b63\u5728\u4e0b\u8f7d";
			case "ready":
				return "\u5df2\u4e0b\u8f7d";
			case "cancelled":
				return "\u5df2\u53d6\u6d88";
			case "checking":
				return "\u8bfb\u53d6\u7ec4\u4ef6\u4fe1\u606f";
			default:
				// An unknown state with a message is reported as incomplete, and one without a
				// message as not downloaded.
				if (component.optString("message").isEmpty()) {
					return "\u672a\u4e0b\u8f7d";
				}
				return "\u4e0b\u8f7d\u672a\u5b8c\u6210";
		}
	}

	public static boolean isLibraryCover(JSONObject cover) {
		return cover != null && "library".equals(cover.optString("source"));
	}

	public static JSONObject libraryCover(IconSet theme, String shape, String form, int catalogVersion)
			throws JSONException {
		// Records the theme's id and style, which sameCoverSource compares together with
		// catalogVersion.
		return new JSONObject().put("source", "library").put("theme", theme.id).put("style", theme.style)
				.put("shape", shape).put("form", form).put("catalogVersion", catalogVersion).put("fit", "contain")
				.put("width", "rectangle".equals(shape) ? 720 : 512)
				.put("height", "rectangle".equals(shape) ? 405 : 512);
	}

	public static boolean isTrustedHost(URL url) {
		// Matches on the host only, case-insensitively, so scheme, port and path are ignored.
		// Empty or malformed source entries never match.
		for (String trusted : UpdateDownloader.updateSources) {
			if (!trusted.isEmpty()) {
				try {
					if (new URL(trusted).getHost().equalsIgnoreCase(url.getHost())) {
						return true;
					}
				} catch (MalformedURLException ignored) {
					// Malformed entries are skipped.
				}
			}
		}
		return false;
	}
	/**
	 * Whether the package is installed for the current user (FLAG_INSTALLED); a system package
	 * uninstalled for the user keeps its ApplicationInfo without the flag.
	 */
	public static boolean isGameApp(android.content.pm.ApplicationInfo info) {
		return info != null && (info.flags & android.content.pm.ApplicationInfo.FLAG_INSTALLED) != 0;
	}

	/**
	 * h-phone2: remembers a plain storage folder that the file tools sheet browses as its main
	 * (wholeStorage) or USB directory, beside the granted trees ComponentChecker keeps.
	 */
	public static void setLocalDirectory(Context context, boolean wholeStorage, File folder) throws IOException {
		// The folder path is stored as given, without being canonicalised or checked against
		// storage roots.
		if (!ComponentChecker.treePrefs(context).edit()
				.putString(wholeStorage ? "main-folder" : "usb-folder", folder.getPath()).commit()) {
			throw new IOException("\u76ee\u5f55\u672a\u4fdd\u5b58\uff0c\u8bf7\u91cd\u8bd5");
		}
	}
}
