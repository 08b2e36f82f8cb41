/*
 * Bundles six callback interfaces in one class. Each method casts first and second to the types it
 * needs, so an instance works only for the method that matches the objects it was built with. kind
 * is read only by check. The methods build a confirmation dialog, publish search results to an
 * InputPairingManager, report a status message, forward a key event, check provider support and
 * handle a provider test result.
 */
package app.ui;

import android.content.Context;
import android.view.KeyEvent;

import home.quiet.tv.WallpaperFilesActivity;

import java.util.Objects;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class MultiCallback implements ThrowingSupplier, ErrorCallback, ConfigEditor, ConditionTask, StatusListener, SearchListener {
    public final int kind;
    public final Object first;
    public final Object second;

    @Override
    public void edit(DeviceProfile channelProvider) {
        TvSourceSettingsPage page = (TvSourceSettingsPage) this.first;
        String inputRef = (String) this.second;
        // The cancel button dismisses the bottom sheet, the confirm button runs a DialogTask for
        // inputRef, and attachView receives the cancel button.
        DesktopBackupManager dialog = new DesktopBackupManager(page, "\u5f00\u542f\u5f00\u673a\u81ea\u52a8\u770b\u7535\u89c6\uff1f");
        dialog.showMessage(page.bootWatchMessage());
        FocusAwareDialog bottomSheet = (FocusAwareDialog) dialog.store;
        Objects.requireNonNull(bottomSheet);
        DialogDismissTask2 dismissTask = new DialogDismissTask2(bottomSheet, 0);
        AlphaFadeView cancelButton = ((SheetDialog) dialog.owner).addButtonToBar("\u53d6\u6d88", dismissTask);
        dialog.runAsync("\u5f00\u542f", new DialogTask(page, dialog, inputRef, 0));
        dialog.attachView(cancelButton);
    }

    public MultiCallback(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    public boolean publish(String stage, ArrayList channelList, JSONObject channels) {
        InputPairingManager pairing = (InputPairingManager) this.first;
        String searchId = (String) this.second;
        synchronized (pairing) {
            // Results are accepted only while the search is still current: same search id, state
            // SEARCHING and no interrupt. Otherwise false is returned and nothing is written.
            if (!searchId.equals(pairing.searchId) || !"SEARCHING".equals(pairing.searchState) || Thread.currentThread().isInterrupted()) {
                return false;
            }
            pairing.stage = stage;
            pairing.candidates.clear();
            pairing.candidates.addAll(channelList);
            try {
                // Reparsing the output of toString stores a separate object, so later changes to
                // the caller's channels do not reach pairing.
                pairing.channels = new JSONObject(channels.toString());
                return true;
            } catch (JSONException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    @Override
    public void onStatus(WeatherReport telemetry, String message, boolean success) {
        WeatherSettingsSheet settings = (WeatherSettingsSheet) this.first;
        Runnable onRefresh = (Runnable) this.second;
        // telemetry and success are ignored; onRefresh runs after the rows are rebuilt.
        settings.errorText = message;
        settings.refreshRows();
        onRefresh.run();
    }

    @Override
    public boolean check() {
        // Only kind 4 routes to a HostActivity. Every other kind treats first as a
        // WallpaperFilesActivity.
        switch (this.kind) {
            case 4:
                HostActivity page = (HostActivity) this.first;
                if (HostActivity.logAndDispatchKey(page, (KeyEvent) this.second)) {
                    return true;
                } else {
                    return false;
                }
            default:
                WallpaperFilesActivity activity = (WallpaperFilesActivity) this.first;
                if (WallpaperFilesActivity.dispatchKeyEventToSuper(activity, (KeyEvent) this.second)) {
                    return true;
                } else {
                    return false;
                }
        }
    }

    @Override
    public Object get() {
        SourceSheet focusedComponent = (SourceSheet) this.first;
        // Support is checked against the host's application context.
        return ((DeviceProfile) this.second).isSupported(focusedComponent.host.getApplicationContext());
    }

    @Override
    public void onFailure(Object result, Exception exc) {
        TvSourceSettingsPage channelSettingsController = (TvSourceSettingsPage) this.first;
        Context context = (Context) this.second;
        DeviceProfile channelProvider = (DeviceProfile) result;
        // testPending is cleared even when the controller is inactive, in which case nothing else
        // happens. exc is never read.
        channelSettingsController.testPending = false;
        if (channelSettingsController.active) {
            // In order: a null or disabled provider shows one error, an available one schedules
            // ContextTask kind 2 with a PairingCallback, an unsupported one shows another error,
            // and a supported but unavailable one does nothing.
            if (channelProvider == null || !channelProvider.isEnabled(channelSettingsController)) {
                channelSettingsController.showError("\u5165\u53e3\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u914d\u5bf9");
                return;
            } else if (channelProvider.isAvailable()) {
                channelSettingsController.executor.schedule(new ContextTask(channelProvider, context, 2), new PairingCallback(channelSettingsController, 0));
                return;
            } else if (!channelProvider.isSupported(channelSettingsController.activity)) {
                channelSettingsController.showError("\u5165\u53e3\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u91cd\u65b0\u914d\u5bf9");
                return;
            } else {
                return;
            }
        }
    }
}
