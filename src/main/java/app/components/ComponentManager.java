/*
 * Tracks download, installation and status of two optional components, "weather" and "tailscale",
 * on this device. The constructor seeds one ComponentState per id from persisted flags, and tasks
 * on a single-thread executor then restore installed records from componentsDir. Public calls
 * start or cancel downloads, report status as JSON and hand out the installed binary.
 * fetchManifest pulls a signed manifest through rotating mirror prefixes, and restoreInstalled
 * rereads a local record and verifies it along with the unpacked files. The maps and sets are
 * mostly changed under the manager's own monitor, and listeners learn of changes through a refresh
 * task posted to the main thread.
 */
package app.components;

import app.action.DispatchTask;

import android.os.SystemClock;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.io.AtomicFile2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class ComponentManager {
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * One background thread, so refresh, load and download tasks run one at a time in submission
	 * order.
	 */
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
	public final Context appContext;
	public final File componentsDir;
	public final SharedPreferences prefs;
	/**
	 * Copy-on-write, so addListener can add a listener without the manager's lock while the set is
	 * being iterated.
	 */
	public final CopyOnWriteArraySet<ComponentListener> listeners = new CopyOnWriteArraySet<>();
	public static ComponentManager instance;
	public final String deviceTarget;
	public final HashMap<String, ComponentState> states = new HashMap<>();
	public final HashMap<String, File> installedFiles = new HashMap<>();
	public final HashMap<String, ComponentArtifact> manifests = new HashMap<>();
	public final HashMap<String, Object> activeDownloads = new HashMap<>();
	public final HashMap<String, Long> lastModified = new HashMap<>();
	/**
	 * Ids that already have a ComponentLoadTask queued by isReady; add returning false stops a
	 * second one from being queued.
	 */
	public final HashSet<String> queuedScans = new HashSet<>();
	public final HashMap<String, ComponentManifest> verifiers = new HashMap<>();
	public String latestTailscaleVersion = "";
	/**
	 * Ids whose check was queued by addListener; nothing here removes them, so each id is checked
	 * at most once through that path.
	 */
	public final HashSet<String> pendingChecks = new HashSet<>();
	public final HashSet<String> suspended = new HashSet<>();

	/**
	 * Picks "phone" when the package name has that prefix and "tv" otherwise, then builds a state
	 * per id. A leftover ".working" flag means a download was running when the process ended, so
	 * the id starts as failed. A pending weather uninstall overrides that and flags the state
	 * installed. The refresh task is queued only after every state exists.
	 */
	public ComponentManager(Context context) {
		appContext = context.getApplicationContext();
		deviceTarget = appContext.getPackageName().startsWith("home.quiet.mobile") ? "phone" : "tv";
		componentsDir = new File(appContext.getFilesDir(), "components");
		prefs = appContext.getSharedPreferences("optional-components-v1", Context.MODE_PRIVATE);
		for (final String id : new String[]{"weather", "tailscale"}) {
			final ComponentState s = new ComponentState();
			s.status = "missing";
			s.message = "";
			s.stage = "";
			if (prefs.getBoolean(id + ".working", false)) {
				s.status = "failed";
				s.message = "上次下载已中断，请重新下载";
			}
			if (id.equals("weather") && prefs.getBoolean("weather.uninstallPending", false)) {
				s.installed = true;
				s.status = "remove_failed";
				s.message = "上次卸载未完成，请重试卸载";
			}
			states.put(id, s);
		}
		executor.execute(new ComponentRefreshTask(this, 0));
	}

	/**
	 * Synchronized on the class, so concurrent first calls still create only one manager.
	 */
	public static synchronized ComponentManager getInstance(Context context) {
		if (instance == null) {
			instance = new ComponentManager(context);
		}
		return instance;
	}

	/**
	 * Needs both an installed directory and an artifact that lists the library. The file on disk
	 * must have exactly the byte count the artifact records, so a truncated file is rejected.
	 */
	public final synchronized File getTailscaleBinary() throws IOException {
		final ComponentArtifact artifact = manifests.get("tailscale");
		final File dir = installedFiles.get("tailscale");
		if (dir == null || artifact == null || !artifact.files.containsKey("libquietremote.so")) {
			throw new IOException("需要先下载组件才能使用");
		}
		final File f = new File(dir, "libquietremote.so");
		if (!f.isFile() || f.length() != ((ComponentFile) artifact.files.get("libquietremote.so")).bytes) {
			throw new IOException("组件文件不完整，请重新下载");
		}
		return f;
	}

	public final synchronized JSONObject toStatusJson() {
		try {
			return new JSONObject()
					.put("hostApi", 1)
					.put("weather", describeComponent("weather"))
					.put("tailscale", describeComponent("tailscale"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns at once if the id is flagged installed, or if neither the record nor its backup
	 * exists.
	 */
	public final void restoreInstalled(String id) {
		if (states.get(id).installed) {
			return;
		}

		File manifestFile = new File(componentsDir, id + ".json");
		if (!manifestFile.isFile() && !new File(manifestFile.getPath() + ".bak").isFile()) {
			return;
		}

		try {
			// Finish or discard an interrupted atomic write before reading the record.
			File newFile = new File(manifestFile.getPath() + ".new");
			File backupFile = new File(manifestFile.getPath() + ".bak");
			// A .bak means the old record was moved aside and the new one was never committed, so
			// the backup is renamed back. A .new left beside a complete record is stale and is
			// deleted.
			if (backupFile.exists()) {
				AtomicFile2.rename(backupFile, manifestFile);
			}
			if (newFile.exists() && manifestFile.exists() && !newFile.delete()) {
				Log.e("AtomicFile", "Failed to delete outdated new file " + newFile);
			}
			// Reads at most 512 KiB of the record.
			byte[] manifestBytes = ComponentInstaller.readLimited(new FileInputStream(manifestFile), 512 * 1024);
			JSONObject record = new JSONObject(new String(manifestBytes, "UTF-8"));
			// Verifies the stored envelope against the bundled key with revision 0, then picks the
			// artifact for this device target.
			ComponentArtifact artifact = ComponentManifest.verify(record.getString("envelope").getBytes("UTF-8"), loadPublicKey(), 0).findArtifact(deviceTarget, id);
			String dirName = record.getString("directory");
			// The directory must be a single name: the id, a hyphen, then 1 to 100 letters,
			// digits, dots or hyphens.
			if (artifact == null || !dirName.matches(id + "-[a-zA-Z0-9.-]{1,100}")) {
				throw new IOException("组件记录无效");
			}
			// An unsupported id is not marked ready, but its record time is stored so that isReady
			// won't queue a rescan of the same file.
			if (!getUnsupportedReason(id).isEmpty()) {
				synchronized (this) {
					lastModified.put(id, manifestFile.lastModified());
				}
				return;
			}
			File contentDir = new File(componentsDir, dirName);
			ComponentInstaller.verifyInstalledComponent(contentDir, artifact);
			// Rechecks the installed flag under the lock, because an uninstall may have begun
			// while the files were being verified.
			synchronized (this) {
				if (states.get(id).installed) {
					return;
				}
				lastModified.put(id, manifestFile.lastModified());
				installedFiles.put(id, contentDir);
				manifests.put(id, artifact);
				ComponentState state = states.get(id);
				state.status = "ready";
				state.message = "";
				state.downloadedBytes = artifact.bytes;
				state.totalBytes = artifact.bytes;
			}
		} catch (Exception e) {
			synchronized (this) {
				ComponentState state = states.get(id);
				if (state.installed) {
					return;
				}
				lastModified.put(id, manifestFile.lastModified());
				installedFiles.remove(id);
				manifests.remove(id);
				state.status = "failed";
				state.message = "本地组件无法验证，请重新下载";
			}
		}
	}

	/**
	 * Never ready while the id is flagged installed. When the record's modification time differs
	 * from the last one seen, for example after a download rewrote it, one load task is queued for
	 * that change.
	 */
	public final synchronized boolean isReady(String id) {
		ComponentState state = states.get(id);
		if (state == null || state.installed) {
			return false;
		}
		final File manifest = new File(componentsDir, id + ".json");
		if (manifest.isFile() && !Long.valueOf(manifest.lastModified()).equals(lastModified.get(id)) && queuedScans.add(id)) {
			executor.execute(new ComponentLoadTask(this, id, 0));
		}
		return getUnsupportedReason(id).isEmpty() && installedFiles.containsKey(id);
	}

	/**
	 * Posted to the main thread, so listeners are called there.
	 */
	public final void notifyChanged() {
		mainHandler.post(new ComponentRefreshTask(this, 1));
	}

	/**
	 * Version and sizes come from the freshly fetched manifest in verifiers when there is one,
	 * otherwise from the installed artifact.
	 */
	public final synchronized JSONObject describeComponent(String id) {
		ComponentState state = states.get(id);
		if (state == null) {
			throw new IllegalArgumentException("component");
		}
		String reason = getUnsupportedReason(id);
		ComponentManifest verifier = verifiers.get(id);
		ComponentArtifact artifact = verifier == null ? manifests.get(id) : verifier.findArtifact(deviceTarget, id);
		try {
			// An unsupported id reports "unsupported" unless it is flagged installed, so a pending
			// uninstall keeps its own status.
			JSONObject json = new JSONObject()
					.put("id", id)
					.put("target", deviceTarget)
					.put("supported", reason.isEmpty())
					.put("reason", reason)
					.put("state", !reason.isEmpty() && !state.installed ? "unsupported" : state.status)
					.put("message", state.message)
					.put("taskId", state.stage)
					.put("ready", isReady(id))
					.put("version", artifact == null ? "" : artifact.version)
					.put("uninstallSupported", id.equals("weather") && deviceTarget.equals("tv"));
			// Weather can be uninstalled while anything of it is left on disk.
			boolean canUninstall = false;
			if (id.equals("weather") && deviceTarget.equals("tv")) {
				if (state.installed || installedFiles.containsKey(id)) {
					canUninstall = true;
				} else {
					// With no tracked install, any leftover weather file still allows uninstall:
					// the record with an optional .bak or .new, a zip named by a 64-hex digest, or
					// a pending or versioned directory with a 36-character suffix.
					File[] files = componentsDir.listFiles();
					if (files != null) {
						for (File file : files) {
							if (file.getName().matches("weather\\.json(?:\\.bak|\\.new)?|download-weather-[a-f0-9]{64}\\.zip|(?:pending-weather-|weather-[0-9]+\\.[0-9]+\\.[0-9]+-)[a-f0-9-]{36}")) {
								canUninstall = true;
								break;
							}
						}
					}
				}
			}
			// totalBytes falls back to the artifact size, then to 0. updatePending holds only for
			// tailscale, when a latest value is known and differs from the installed artifact's
			// sha256.
			return json
					.put("canUninstall", canUninstall)
					.put("downloadedBytes", state.downloadedBytes)
					.put("totalBytes", state.totalBytes > 0 ? state.totalBytes : artifact == null ? 0L : artifact.bytes)
					.put("expandedBytes", artifact == null ? 0L : artifact.expandedBytes)
					.put("updatePending", id.equals("tailscale") && !latestTailscaleVersion.isEmpty() && manifests.get(id) != null && !latestTailscaleVersion.equals(manifests.get(id).sha256));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns an empty string when the id is supported, otherwise a message that can be shown to
	 * the user.
	 */
	public final String getUnsupportedReason(String id) {
		if (!id.equals("weather") && !id.equals("tailscale")) {
			return "不支持的组件";
		}
		if (id.equals("tailscale")) {
			// tailscale needs API 26 or later and a 64-bit process on a device that lists the
			// arm64-v8a ABI.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				return "需要64位安卓8及以上系统";
			}
			if (!android.os.Process.is64Bit() || !Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a")) {
				return "需要ARM64应用运行环境";
			}
			return "";
		}
		if (!deviceTarget.equals("tv")) {
			return "天气资源保存在电视";
		}
		ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x00030000 means OpenGL
		// ES 3.0. Weather also rejects low-RAM devices.
		if (activityManager == null || activityManager.isLowRamDevice() || activityManager.getDeviceConfigurationInfo().reqGlEsVersion < 0x00030000) {
			return "当前设备不支持动态天气效果";
		}
		return "";
	}

	/**
	 * Calls the new listener at once, then queues one check for each supported id that is not
	 * already checked and not suspended.
	 */
	public final void addListener(ComponentListener listener) {
		listeners.add(listener);
		listener.onChanged();
		synchronized (this) {
			for (final String id : new String[]{"weather", "tailscale"}) {
				if (!pendingChecks.contains(id) && !suspended.contains(id) && getUnsupportedReason(id).isEmpty()) {
					pendingChecks.add(id);
					executor.execute(new ComponentLoadTask(this, id, 1));
				}
			}
		}
	}

	/**
	 * Does nothing while a download is in progress. Otherwise it resets the state, gives it a new
	 * UUID as task id and persists ".working", so a restart can report the interruption.
	 */
	public final synchronized void startDownload(String id) throws IOException {
		if (!getUnsupportedReason(id).isEmpty()) {
			throw new IOException(getUnsupportedReason(id));
		}
		ComponentState state = states.get(id);
		if (state.installed) {
			throw new IOException("请先完成天气资源卸载");
		}
		if (Arrays.asList("downloading", "checking", "verifying").contains(state.status)) {
			return;
		}
		state.stage = UUID.randomUUID().toString();
		state.status = "checking";
		state.message = "正在读取组件信息";
		state.downloadedBytes = 0;
		state.totalBytes = 0;
		state.paused = false;
		prefs.edit().putBoolean(id + ".working", true).apply();
		notifyChanged();
		executor.execute(new DispatchTask(this, id, state, 4));
	}

	/**
	 * Sets paused, which checkNotCancelled turns into an exception. It also flags the running
	 * downloader and disconnects its connection, so a blocked read ends instead of waiting out its
	 * timeout.
	 */
	public final synchronized void cancelDownload(String id) {
		ComponentState state = states.get(id);
		if (state == null || !Arrays.asList("downloading", "checking", "verifying").contains(state.status)) {
			return;
		}
		state.paused = true;
		if (state.task != null) {
			ComponentDownloader task = state.task;
			task.cancelled = true;
			HttpURLConnection connection = task.activeConnection;
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public final byte[] fetchManifest(String id, ComponentDownloader session) throws IOException {
		byte[] publicKey = loadPublicKey();
		long revision = getRevision(id);
		String url = id.equals("weather")
				? "https://downloads.example/quiet-tv-components/releases/download/weather-v1.0.0/QuietTV_components.json"
				: "https://downloads.example/quiet-tv/releases/download/v2.0.0/QuietTV_components.json";
		// All attempts together share one 40-second budget.
		long deadline = SystemClock.elapsedRealtime() + 40000L;
		String[] mirrors = ComponentInstaller.mirrorPrefixes();
		try {
			long bestRevision = -1L;
			IOException lastError = null;
			IOException verifyError = null;
			byte[] best = null;
			int verified = 0;
			// Try the mirrors in turn; stop once two manifests verify and keep the newest of them.
			for (int attempt = 0; attempt < 8 && SystemClock.elapsedRealtime() < deadline; attempt++) {
				// Up to eight attempts cycle through indexes 0 to 3 twice. Example: mirror 0
				// verifies revision 5, mirror 1 fails and mirror 2 verifies revision 7, so the
				// call returns revision 7's bytes after the third attempt.
				session.checkCancelled();
				int index = attempt % 4;
				String mirror = ComponentInstaller.mirrorPrefixes()[index];
				// An empty prefix is labelled as direct; otherwise the label drops the prefix's
				// first eight characters and its last one.
				String source = mirror.isEmpty() ? "github_direct" : mirror.substring(8, mirror.length() - 1);
				session.listener.onRetry(attempt, "manifest", source, attempt > 0);
				try (HttpResponse response = session.openConnection(mirrors[index] + url, 0L, deadline - SystemClock.elapsedRealtime(), true)) {
					if (response.statusCode != 200) {
						throw new HttpStatusException(response.statusCode);
					}
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					while (true) {
						int read = response.body.read(buffer);
						if (read == -1) {
							break;
						}
						session.checkCancelled();
						if (SystemClock.elapsedRealtime() >= deadline) {
							throw new SocketTimeoutException("组件清单读取超时");
						}
						// Bodies over 262144 bytes (256 KiB) are refused.
						if (stream.size() + read > 262144) {
							throw new IOException("组件清单过大");
						}
						stream.write(buffer, 0, read);
					}
					byte[] body = stream.toByteArray();
					try {
						// Only a strictly newer revision replaces the kept body, so on a tie the
						// earlier body stays.
						long manifestRevision = ComponentManifest.verify(body, publicKey, revision).revision;
						if (manifestRevision > bestRevision) {
							best = body;
							bestRevision = manifestRevision;
						}
					} catch (IOException e) {
						// Wrapped so the outer catch can tell a verification failure apart from a
						// network failure.
						throw new ManifestVerifyException("组件清单校验失败", e);
					}
					verified++;
					if (verified >= 2) {
						return best;
					}
				} catch (IOException e) {
					lastError = e;
					session.checkCancelled();
					if (e instanceof ManifestVerifyException) {
						verifyError = e;
					}
					session.listener.logFailure(e instanceof ManifestVerifyException ? "verify_manifest" : "manifest", source, e);
				}
			}
			session.checkCancelled();
			// When nothing verified, the error reports a verification failure rather than a
			// network one if any occurred.
			if (best == null) {
				throw new IOException(verifyError == null
						? "组件清单获取失败，请检查网络后重试"
						: "组件清单校验失败，请稍后重试",
						verifyError != null ? verifyError : lastError);
			}
			return best;
		} finally {
			// Cleared on every exit, so cancelDownload cannot disconnect a finished connection.
			session.activeConnection = null;
		}
	}

	public static void checkNotCancelled(ComponentState state) throws InterruptedIOException {
		if (state.paused) {
			throw new InterruptedIOException("下载已取消");
		}
	}

	/**
	 * Waits up to 5 seconds for the weather entry to leave activeDownloads. timedWait releases
	 * this manager's monitor while waiting and the loop rechecks after each wake-up.
	 */
	public final synchronized void awaitWeatherRelease() throws IOException {
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
		while (activeDownloads.containsKey("weather")) {
			long remaining = deadline - System.nanoTime();
			if (remaining <= 0) {
				throw new IOException("天气背景尚未释放，请重试卸载");
			}
			try {
				TimeUnit.NANOSECONDS.timedWait(this, remaining);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("卸载已中断，请重试卸载");
			}
		}
	}

	/**
	 * Reads the bundled key with a 4096-byte cap.
	 */
	public final byte[] loadPublicKey() throws IOException {
		return ComponentInstaller.readLimited(appContext.getAssets().open("components/public-key.der"), 4096);
	}

	/**
	 * Uses the per-id revision, then the shared "revision" key, then 0.
	 */
	public final long getRevision(String id) {
		return prefs.getLong(id + ".revision", prefs.getLong("revision", 0));
	}
}
