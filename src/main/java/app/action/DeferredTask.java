/*
 * Serves as several deferred jobs chosen by kind; the constructor arguments sit in the generic
 * target, payload, extra and flag fields and are cast back inside run. In run, kind 0 connects a
 * metrics session, 1 saves the home or dock order and posts the outcome to the UI handler, 2
 * notifies icon library listeners, 3 restores scroll and focus in a note dialog, 4 applies a
 * quick-controls save result, and any other kind dismisses a dialog and requests an HDMI test. As
 * a NanoHTTPD AsyncRunner, target is a PairingServer, and exec, closed and closeAll share its
 * pendingSet under that set's lock.
 */
package app.action;

import app.core.Logger;
import app.dispatch.LockedHolder;
import app.dispatch.MetricsService;
import app.ui.ChildModeStore;
import app.ui.DeferredUiTask;
import app.ui.DesktopBackupManager;
import app.ui.FocusAwareDialog;
import app.ui.HdmiSaveAction;
import app.ui.HomePrefs;
import app.ui.IconLibrary;
import app.ui.NoteController;
import app.ui.PairingManager;
import app.ui.QuickControlsPage;
import app.ui.TimedList;
import app.ui.TvSourceSettingsPage;
import app.ui.ValueListener;

import android.content.Context;
import android.media.metrics.LogSessionId;
import android.view.View;
import android.widget.ScrollView;

import home.quiet.tv.HomeActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/** 按类型分派的延后任务。 */
public final class DeferredTask implements Runnable, fi.iki.elonen.NanoHTTPD.AsyncRunner {
    public final int kind;
    public final boolean flag;
    public final Object target;
    public final Object payload;
    public final Object extra;

    public DeferredTask(int kind, Object target, Object payload, Object extra, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        switch (kind) {
        case 0:{
            Context context = (Context) target;
            boolean resumed = flag;
            PlayerEngine session = (PlayerEngine) payload;
            LockedHolder sessionHolder = (LockedHolder) extra;
            MetricsService service = MetricsService.getInstance(context);
            // With no service, only a warning is logged and the session listener is never called.
            if (service != null) {
            // flag decides only whether the service also joins the reporter's listeners; the
            // session id is delivered in both cases.
            if (resumed) session.reporter.listeners.add(service);
                LogSessionId sessionId = service.getSessionId();
				// The listener is read and called while holding the holder's monitor.
				synchronized (sessionHolder) {
                    sessionHolder.listener.onSession(sessionId);
                }
            } else {
                Logger.warn("ExoPlayerImpl", "MediaMetricsService unavailable.");
            }
            return;
        }
        case 1:{
            HomeActivity activity = (HomeActivity) target;
            boolean childModeEnabled = flag;
            ArrayList<String> mergedOrder = (ArrayList<String>) payload;
            ArrayList<String> previousOrder = (ArrayList<String>) extra;
            WeakReference activeReference = HomeActivity.activeInstance;
            boolean orderChanged = false;
				try {
                // The save runs only while expectedState still equals the current state; otherwise
                // orderChanged stays false.
                if (activity.expectedState.equals(activity.currentState())) {
                    if (childModeEnabled) {
                        // In child mode the new order is merged into the dock packages freshly
                        // loaded from the store, not into previousOrder.
                        orderChanged = new ChildModeStore(activity, 2).saveDockOrder(HomePrefs.mergeOrder(new ChildModeStore(activity, 2).loadDockPackages(), mergedOrder));
                    } else {
                        orderChanged = new HomePrefs(activity, 0).saveHomeOrder(HomePrefs.mergeOrder(previousOrder, mergedOrder), previousOrder);
                    }
                }
			} catch (RuntimeException runtimeException) {
				// A failed save is logged, orderChanged stays false and the result is still
				// posted.
				Logger.warn("HomeActivity", "Saving the order failed: " + runtimeException);
			}
			// The outcome is posted in every case, so the UI always learns whether the order
			// changed.
			activity.mainHandler.post(new DeferredUiTask(activity, orderChanged, childModeEnabled, 1));
			return;
		}
        case 2:{
            IconLibrary library = (IconLibrary) target;
            boolean replaceMode = flag;
            ValueListener changeListener = (ValueListener) payload;
            String architecture = (String) extra;
				// In replace mode every registered listener runs, then PairingManager observers
				// are notified; changeListener is told in either mode when it is non-null.
				if (replaceMode) {
					for (Runnable listener : (CopyOnWriteArraySet<Runnable>) library.listeners) {
					listener.run();
				}
				PairingManager.getInstance(library.context).notifyObservers();
				}
				if (changeListener != null) {
                changeListener.notifyChange(architecture, replaceMode);
            }
            return;
        }
        case 3:{
            NoteController panel = (NoteController) target;
            boolean fromDiscover = flag;
            String targetTag = (String) payload;
            String fallbackTag = (String) extra;
            if (panel.dialog != null) {
                ScrollView scrollView = panel.dialog.scrollView;
				// Coming from discover restores the saved scrollY; any other route scrolls to the
				// top.
				if (fromDiscover) {
                    scrollView.scrollTo(0, panel.scrollY);
                } else {
                    scrollView.scrollTo(0, 0);
                }
                View targetMemo = panel.dialog.root.findViewWithTag(targetTag);
				// The fallback tag is used when the target view is missing or disabled; if neither
				// is found, focus is left unchanged.
				if (targetMemo == null || !targetMemo.isEnabled()) {
                    targetMemo = panel.dialog.root.findViewWithTag(fallbackTag);
                }
				if (targetMemo != null) {
                    targetMemo.requestFocusFromTouch();
                }
            }
            return;
        }
        case 4:{
            QuickControlsPage page = (QuickControlsPage) target;
            TimedList snap = (TimedList) payload;
            boolean moveSave = flag;
            String id = (String) extra;
            String selId = "";
					ArrayList<String> order = page.order;
            // A destroyed page ignores the result entirely, including the busy flag.
            if (!page.destroyed) {
					page.busy = false;
					// A null snapshot means the save was not confirmed. flag chooses the message
					// and is recorded as retried, and focus moves to the retry control when the
					// page is resumed.
					if (snap == null) {
						page.retried = moveSave;
						page.error = moveSave ? "快捷功能已在其他位置修改，草稿已保留。请重新读取后再编辑。"
						: "保存未确认，本次修改已保留。请重试保存或重新读取。";
						page.rebuildViews();
						if (page.resumed) page.requestFocus("quick-error-retry", false);
					} else {
						// On success the snapshot's items replace page.order in place, and any
						// pending move or replace state is cleared.
						page.snapshot = snap;
                    page.pendingOrder = null;
						order.clear();
						order.addAll(snap.items);
						page.movingKey = "";
						page.replaceKey = "";
						page.afterKey = "";
						page.error = "";
						page.retried = false;
						// The focus key is kept if still present; otherwise it becomes the first
						// item, or empty when the list is empty. For example, with order [a, b]
						// and focus c, focus moves to a.
						if (!order.contains(page.focusKey)) page.focusKey = !order.isEmpty() ? order.get(0) : selId;
						page.rebuildViews();
						if (page.resumed) {
						page.requestFocus(page.saveFocusKey, false);
						page.showInfo(id);
						}
					}
				}
			return;
		}
        default: {
                TvSourceSettingsPage settingsPage = (TvSourceSettingsPage) target;
            DesktopBackupManager event = (DesktopBackupManager) payload;
            String order = (String) extra;
            boolean doubleDisplaySupported = flag;
            ((FocusAwareDialog) event.store).dismiss();
            if (settingsPage.validateTarget(order)) {
                // flag is handed to HdmiSaveAction, which handles the test result.
                settingsPage.requestTest(order, new HdmiSaveAction(settingsPage, order, doubleDisplaySupported));
            }
            return;
        }
        }
    }

    /**
     * Kind 4 form for run: applies a quick-controls save result.
     */
    public DeferredTask(QuickControlsPage page, TimedList snap, boolean moveSave, String id) {
        this.kind = 4;
        this.target = page;
        this.payload = snap;
        this.flag = moveSave;
        this.extra = id;
    }

    /**
     * Kind 5 form, handled by the default branch of run.
     */
    public DeferredTask(TvSourceSettingsPage settingsPage, DesktopBackupManager event, String order, boolean doubleDisplaySupported) {
        this.kind = 5;
        this.target = settingsPage;
        this.payload = event;
        this.extra = order;
        this.flag = doubleDisplaySupported;
    }


    /** Kind 11: the connection runner of a region PairingServer (target), at most four at once. */
    public DeferredTask(int kind, Object target) {
        // payload and extra are null and flag is false.
        this(kind, target, null, null, false);
    }

    @Override
    public void exec(fi.iki.elonen.NanoHTTPD.ClientHandler handler) {
        app.ui.PairingServer server = (app.ui.PairingServer) target;
        synchronized (server.pendingSet) {
            // A handler that is refused is closed at once; it is not queued.
            if (server.closed || server.pendingSet.size() >= 4) {
                handler.close();
                return;
            }
            server.pendingSet.add(handler);
        }
        // Each admitted handler runs on its own daemon thread, so open connections do not keep the
        // process alive.
        Thread thread = new Thread(handler, "region-http");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void closed(fi.iki.elonen.NanoHTTPD.ClientHandler handler) {
        app.ui.PairingServer server = (app.ui.PairingServer) target;
        boolean stopNow;
        synchronized (server.pendingSet) {
            server.pendingSet.remove(handler);
            // stopNow is decided inside the lock, but forceStop is called after the lock is
            // released.
            stopNow = server.stopping && server.pendingSet.isEmpty();
        }
        if (stopNow) app.ui.PairingServer.forceStop(server);
    }

    @Override
    public void closeAll() {
        app.ui.PairingServer server = (app.ui.PairingServer) target;
        synchronized (server.pendingSet) {
            // The loop walks a copy, so changes to the set during close calls do not disturb the
            // iteration.
            for (Object handler : new java.util.ArrayList<Object>(server.pendingSet)) {
                ((fi.iki.elonen.NanoHTTPD.ClientHandler) handler).close();
            }
            server.pendingSet.clear();
        }
    }
}
