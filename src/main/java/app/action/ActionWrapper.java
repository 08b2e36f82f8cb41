/*
 * Packs a receiver, an extra argument and an int into one callback object, so each callback
 * interface it implements reads the same three fields with its own meaning. The int is usually a
 * token, generation or request id that is compared with the receiver's current value, so a
 * callback that arrives after the receiver has moved on is dropped instead of applied. Only
 * isAvailable reads kind. The other callbacks assume the wrapper was built with matching target
 * and extra types, and a mismatch fails with ClassCastException.
 */
package app.action;

import app.core.ResultCallback;
import app.io.CancelCheck;
import app.player.ArgHolder;
import app.player.PlayerControls;
import app.ui.Availability2;
import app.ui.Availability3;
import app.ui.BitmapCallback;
import app.ui.DesktopBackupSheet;
import app.ui.DeviceProfile;
import app.ui.DispatchTask4;
import app.ui.ErrorCallback;
import app.ui.Execution2;
import app.ui.BatchModePanel;
import app.ui.IndexListener;
import app.ui.JsonEntry;
import app.ui.ThemeInfo;
import app.ui.ThreadTask;
import app.ui.TimedStopCondition;
import app.ui.WallpaperUploadController;
import app.ui.WeatherView;

import android.content.Context;
import android.graphics.Bitmap;

import home.quiet.tv.HomeActivity;

import java.lang.ref.WeakReference;

// 按类型分派的多种回调。
public final class ActionWrapper implements ResultCallback, Execution2, Availability2, ErrorCallback, IndexListener, BitmapCallback, Availability3 {
    /**
     * Read only by isAvailable: 2 selects the backup sheet check, and any other value selects the
     * upload attempt check.
     */
    public final int kind;
    public final Object target;
    public final Object extra;
    /**
     * Meaning depends on the callback: a session or export token, a bitmap generation, a selector
     * for onSelect, a request id, or the first argument to PlayerControls.bind.
     */
    public final int index;

    public ActionWrapper(Object target, int index, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.extra = extra;
    }

    /**
     * Kind 0 form used by accept2: the index and both holders are passed unchanged to
     * PlayerControls.bind.
     */
    public ActionWrapper(int index, ArgHolder holder, ArgHolder listener) {
        this.kind = 0;
        this.index = index;
        this.target = holder;
        this.extra = listener;
    }

    /**
     * Kind 2 form used by isAvailable, where token is compared with the sheet's sessionToken.
     */
    public ActionWrapper(DesktopBackupSheet sheet, CancelCheck listener, int token) {
        this.kind = 2;
        this.target = sheet;
        this.extra = listener;
        this.index = token;
    }

    @Override
    public boolean isAvailable() {
        switch (kind) {
        case 2: {
            DesktopBackupSheet sheet = (DesktopBackupSheet) target;
            CancelCheck dialog = (CancelCheck) extra;
            int requestToken = index;
            // All three conditions must hold. A wrapper made with token 3 stops being available
            // once sessionToken becomes 4, even if the dialog is ready.
            return dialog.isReady() && !sheet.destroyed && requestToken == sheet.sessionToken;
        }
        default: {
            WallpaperUploadController controller = (WallpaperUploadController) target;
            TimedStopCondition stopSignal = (TimedStopCondition) extra;
            // Available only while attemptCount still equals the attempt this wrapper was made for
            // and the stop condition also reports available.
            return index == controller.attemptCount && stopSignal.isAvailable();
        }
        }
    }

    @Override
    public void onBitmapReady(Bitmap snapshot) {
        WeatherView weatherProvider = (WeatherView) target;
        ThemeInfo coordinate = (ThemeInfo) extra;
        // A null bitmap only clears currentKey and does no further work.
        if (snapshot == null) { weatherProvider.currentKey = ""; return; }
        // A stale result, from a hidden or detached view or an older generation, is recycled here
        // because nothing else will receive it.
        if (weatherProvider.hidden || !weatherProvider.attached || index != weatherProvider.generation) {
            weatherProvider.currentKey = ""; snapshot.recycle(); return;
        }
        // The bitmap passes to a ThreadTask on the view's executor, together with the coordinate
        // and the generation it was requested for.
        weatherProvider.executor.execute(new ThreadTask(weatherProvider, coordinate, snapshot, index, 27));
    }

    @Override
    public void onSelect(int position) {
        BatchModePanel iconLibraryPage = (BatchModePanel) target;
        String[] styleValues = (String[]) extra;
        // index picks the selection to change: 1 sets style, 2 sets shape and any other value sets
        // form; position must lie within styleValues.
        if (index == 1) iconLibraryPage.selectedStyle = styleValues[position];
        else if (index == 2) iconLibraryPage.selectedShape = styleValues[position];
        else iconLibraryPage.selectedForm = styleValues[position];
        iconLibraryPage.refreshLabels();
        // The scroll position is reset before the reload so that the new icon set starts at the
        // top.
        iconLibraryPage.scrollPosition = 0;
        iconLibraryPage.reloadIcons();
        iconLibraryPage.iconGrid.scrollToPosition(0);
    }

    @Override
    public void onFailure(Object result, Exception e) {
        HomeActivity homeActivity = (HomeActivity) target;
        Context context = (Context) extra;
        DeviceProfile requestId = (DeviceProfile) result;
        WeakReference activeReference = HomeActivity.activeInstance;
        // A failure from a request that is no longer current is ignored.
        if (!homeActivity.isCurrentRequest(index)) return;
        // A null profile shows a re-pair prompt. Otherwise the work is retried through
        // runAfterInput with a DispatchTask4 holding the profile and context.
        if (requestId == null) {
            homeActivity.showInputProblem("入口需要重新确认", "请进入看电视重新配对。");
            return;
        } else {
            homeActivity.runAfterInput("input.paired_adb", new DispatchTask4(homeActivity, requestId, context, 5));
        }
    }

    @Override
    public void accept2(Object input) {
        ArgHolder start = (ArgHolder) target;
        ArgHolder end = (ArgHolder) extra;
        PlayerControls player = (PlayerControls) input;
        player.bind(index, start, end);
    }

    @Override
    public void onResult(Object entry, String wallpaperUri) {
        DesktopBackupSheet sheet = (DesktopBackupSheet) target; int token = index; String name = (String) extra;
        JsonEntry record = (JsonEntry) entry;
        // A result whose sheet can no longer be shown, whose token differs from exportToken or
        // whose label differs from pendingLabel is dropped, and busy is left unchanged.
        if (!sheet.canShowSheet() || token != sheet.exportToken || !sheet.pendingLabel.equals(name)) return;
        sheet.busy = false;
        // A non-empty second argument is shown as notice text and the screen stays the same. An
        // empty one counts as success: the record is stored, messages are cleared and the sheet
        // moves to the review screen.
        if (!wallpaperUri.isEmpty()) { sheet.noticeText = wallpaperUri; }
        else { sheet.selectedRecord = record; sheet.errorText = ""; sheet.noticeText = ""; sheet.screenName = "review"; sheet.focusTag = "backup-cancel"; }
        sheet.rebuildSheet();
    }

}
