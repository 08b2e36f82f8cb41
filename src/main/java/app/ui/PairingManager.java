/*
 * Holds one process-wide phone pairing service, reached through getInstance. Its session, error
 * text and starting flag feed getState. startConnecting runs the connect task on a single
 * background thread. Observer and cache callbacks always run on the main thread: calls from other
 * threads are reposted through mainHandler. Static helpers build the settings JSON and capture the
 * wallpaper for the paired phone.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import compat.IconLoader;
import app.core.ScreenOffReceiver;
import app.dialog.ActionTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PairingManager {
	/**
	 * Assigned only by getInstance.
	 */
	public static PairingManager instance;

	public final Context context;
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * A single thread, so connect tasks run one at a time in submission order.
	 */
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
	public final CopyOnWriteArraySet<BrowserSession> fileListeners = new CopyOnWriteArraySet<>();
	public final PairingStore prefsStore;
	/**
	 * Updated only after readRecord returns without throwing.
	 */
	public volatile String lastReceivedFile = "";
	public final CatalogStore fileStore = new CatalogStore();
	public final HashSet<Runnable> queued = new HashSet<>();
	public final HashSet<Runnable> observers = new HashSet<>();
	public final HashSet<Runnable> pendingCallbacks = new HashSet<>();
	public StateListener statusListener;
	public volatile PairingServer2 session;
	public boolean starting;
	public String errorMessage = "";
	public String pairedId = "";
	/**
	 * Raised by one for each connect attempt, and the new value is handed to that attempt's
	 * ActionTask.
	 */
	public volatile int requestId;
	public String defaultGreeting = "";

	public PairingManager(Context context) {
		this.context = context;
		prefsStore = new PairingStore(new AppNameStore(
				context.getSharedPreferences("phone-pairing", Context.MODE_PRIVATE)));
		IconLoader.registerReceiver(context,
				new ScreenOffReceiver(20, this),
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
				4);
	}

	public final PollingTask refreshTask = new PollingTask(19, this);

	// Waits up to three seconds for the main thread to hand over the current wallpaper bitmap.
	public static byte[] captureWallpaper(PairingManager service) throws IOException {
		CountDownLatch latch = new CountDownLatch(1);
		AtomicReference<Bitmap> source = new AtomicReference<>();
		// The flag is cleared under its own lock in the finally block, whether the wait ended by
		// countdown, timeout or interrupt.
		AtomicBoolean active = new AtomicBoolean(true);
		service.mainHandler.post(new DispatchTask4(active, source, latch, 24));
		try {
			// The await result is ignored, so after a timeout the bitmap may still be null and the
			// "unavailable" IOException is thrown.
			latch.await(3L, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			synchronized (active) {
				active.set(false);
			}
		}
		Bitmap bitmap = source.get();
		// The interrupt restored above is checked here, and any bitmap already received is
		// recycled because it will not be compressed.
		if (Thread.currentThread().isInterrupted()) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			throw new IOException("背景预览已中断");
		}
		if (bitmap == null) {
			throw new IOException("电视当前背景暂不可用，请返回 QuietTV 桌面后重试");
		}
		try {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			// JPEG at quality 85; a false return from compress becomes an IOException.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpeg)) {
				throw new IOException("背景预览不可用");
			}
			return jpeg.toByteArray();
		} catch (RuntimeException | OutOfMemoryError e) {
			throw new IOException("背景预览不可用", e);
		} finally {
			bitmap.recycle();
		}
	}

	public static JSONObject buildSettingsJson(PairingManager service) throws IOException {
		// Takes the quiz write lock first and the wallpaper store second; other code that takes
		// both should nest them in the same order.
		synchronized (QuizSettingsStore.writeLock) {
			WallpaperStore quizStore = WallpaperStore.getInstance(service.context);
			synchronized (quizStore) {
				SharedPreferences desktopPrefs = service.context.getSharedPreferences("desktop-settings", Context.MODE_PRIVATE);
				service.context.getSharedPreferences("dock", Context.MODE_PRIVATE);
				// When show-date is absent it is seeded from show-time, which defaults to true,
				// and saved with apply.
				if (!desktopPrefs.contains("show-date")) {
					desktopPrefs.edit().putBoolean("show-date", desktopPrefs.getBoolean("show-time", true)).apply();
				}
				WallpaperCatalog catalog = quizStore.copyCatalog();
				try {
					// The revision hashes key sounds, clamped brightness, greeting, current
					// wallpaper and the rotating flag, but not the wallpaper list. Brightness is
					// clamped to 20..100, so a stored 150 becomes 100 and a stored 5 becomes 20.
					JSONArray revisionParts = new JSONArray()
							.put(desktopPrefs.getBoolean("key-sounds", false))
							.put(Math.max(20, Math.min(100, desktopPrefs.getInt("home-wallpaper-brightness", 100))))
							.put(desktopPrefs.getString("greeting-text", service.defaultGreeting))
							.put(catalog.current)
							.put(catalog.rotating);
					byte[] hash = MessageDigest.getInstance("SHA-256").digest(revisionParts.toString().getBytes(TextEncoding.UTF_8));
					StringBuilder revision = new StringBuilder();
					for (byte value : hash) {
						// Each byte is masked to 0..255 and written as two lowercase hex digits,
						// so the 32-byte digest gives 64 characters.
						revision.append(String.format(Locale.ROOT, "%02x", value & 0xff));
					}
					JSONArray wallpapers = new JSONArray();
					for (ThemeInfo theme : catalog.allEntries()) {
						wallpapers.put(new JSONObject()
								.put("id", theme.themeId)
								.put("name", theme.getDisplayName(true))
								.put("video", theme.isVideo()));
					}
					return new JSONObject()
							.put("revision", revision.toString())
							.put("keySounds", desktopPrefs.getBoolean("key-sounds", false))
							.put("brightness", Math.max(20, Math.min(100, desktopPrefs.getInt("home-wallpaper-brightness", 100))))
							.put("greeting", desktopPrefs.getString("greeting-text", service.defaultGreeting))
							.put("wallpaper", catalog.current)
							.put("wallpapers", wallpapers);
				} catch (JSONException | NoSuchAlgorithmException e) {
					throw new IOException("设置读取失败", e);
				}
			}
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance, which keeps the
	 * application context and not the caller's.
	 */
	public static synchronized PairingManager getInstance(Context context) {
		if (instance == null) {
			instance = new PairingManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Calls from other threads repost themselves with the trace parent read on the calling thread.
	 * On the main thread, observers run over a copy, so they may add or remove observers while the
	 * loop runs, and a state change is posted afterwards.
	 */
	public void notifyObservers() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			String source = OperationTrace.currentParent();
			mainHandler.post(new TaskRunnable2(this, source, 5));
			return;
		}
		for (Runnable observer : new ArrayList<>(observers)) {
			observer.run();
		}
		DiagnosticLog2.logInfo("phone.configuration.notified",
				"parent=" + OperationTrace.currentParent()
						+ " observers=" + observers.size()
						+ " evidence=callbacks_not_presentation");
		postStateChange();
	}

	/**
	 * Always posts, even on the main thread, so the state change runs after the current
	 * main-thread work.
	 */
	public void postStateChange() {
		mainHandler.post(new ActionRunnable9(this, 3));
	}

	public void removeObserver(Runnable observer) {
		observers.remove(observer);
	}

	/**
	 * Calls from other threads hop to the main thread; callbacks run over a copy of the set.
	 */
	public void runPendingCallbacks() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(new ActionRunnable9(this, 2));
			return;
		}
		for (Runnable callback : new ArrayList<>(pendingCallbacks)) {
			callback.run();
		}
	}

	public void addObserver(Runnable observer) {
		observers.add(observer);
	}

	/** Callbacks run by runPendingCallbacks. */
	public void addCacheListener(Runnable listener) {
		pendingCallbacks.add(listener);
	}

	public void removeCacheListener(Runnable listener) {
		pendingCallbacks.remove(listener);
	}

	/**
	 * Needs a session whose state is waiting or connected. If readRecord throws, lastReceivedFile
	 * and the listeners are left untouched.
	 */
	public void receiveFile(String url) throws IOException {
		if (session == null || !Arrays.asList("waiting", "connected").contains(getState())) {
			throw new IOException("请先开启手机连接");
		}
		new CatalogStore(new File(context.getFilesDir(), "received-files")).readRecord(url);
		lastReceivedFile = url;
		for (BrowserSession listener : fileListeners) {
			listener.reconnect();
		}
	}

	public void resumeConnection() {
		errorMessage = "";
		// A session paired with the current local IP is only unpaired; any other case starts a new
		// connection.
		if (session != null && pairedId.equals(DeviceInfo.findLocalIpAddress(context))) {
			session.unpair();
			postStateChange();
			return;
		}
		startConnecting();
	}

	public void resetConnection() {
		try {
			if (session != null) {
				PairingServer2 current = session;
				// Tokens are reset and a new connect fragment is made under the session lock
				// before unpairing. With no session, only the stored tokens are reset.
				synchronized (current) {
					current.pairingKeys.resetTokens();
					current.connectFragment = current.pairingKeys.ensureLink();
					current.unpair();
				}
			} else {
				prefsStore.resetTokens();
			}
			errorMessage = "";
			postStateChange();
		} catch (IOException e) {
			// A non-empty error message makes getState report "error".
			errorMessage = e.getMessage();
			postStateChange();
		}
	}

	public void startConnecting() {
		if (starting) {
			return;
		}
		if (session != null) {
			String state = session.currentState();
			// For a session on the same local IP, the session is kept and only unpaired when it is
			// neither waiting nor connected. A session for any other IP is stopped and replaced.
			if (pairedId.equals(DeviceInfo.findLocalIpAddress(context))) {
				if (!"waiting".equals(state) && !"connected".equals(state)) {
					session.unpair();
				}
				return;
			}
			session.stop();
		}
		starting = true;
		errorMessage = "";
		int request = ++requestId;
		postStateChange();
		executor.execute(new ActionTask(request, 11, this));
	}

	public String getState() {
		if (starting) {
			return "starting";
		}
		if (!errorMessage.isEmpty()) {
			return "error";
		}
		if (session == null) {
			return "closed";
		}
		String state = session.currentState();
		// The checks run in priority order: starting beats error, and error beats closed. Stored
		// tokens report "waiting" for any session state except "connected".
		return prefsStore.hasTokens() && !"connected".equals(state) ? "waiting" : state;
	}

}
