package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import home.quiet.tv.MaintenanceHelpActivity;

/**
 * Deferred steps of the desktop-settings page (DesktopSettings); kind picks the step:
 * <ul>
 * <li>0: a choice, the wallpaper or the key-sound theme changed: the status line follows (saved
 * values come back through the preference listener, kind 3);</li>
 * <li>1: first focus once the page has drawn;</li>
 * <li>2: the home-button sheet closed: focus goes back to its row;</li>
 * <li>3: stored settings changed elsewhere (pairing, weather, greeting, home buttons): refresh;</li>
 * <li>4: the screensaver preview changed: it and the status line refresh;</li>
 * <li>5: the "Set as Home" menu item: opens the system's default-home choice;</li>
 * <li>6: the time or a pairing changed: the status line refreshes;</li>
 * <li>7: after resume, the saved scroll position comes back;</li>
 * <li>8: a layout pass of the settings column: focus and status follow the focused row;</li>
 * <li>9 to 11: the desktop preview drew, changed its state or became ready: pinned count and
 * status refresh.</li>
 * </ul>
 */
public final class HomeTask implements Runnable {
    public final DesktopSettings owner;
    public final int kind;

    public HomeTask(DesktopSettings owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        DesktopSettings page = owner;
        switch (kind) {
            case 0:
                // A section or row reports its own change after redrawing itself (refreshValues
                // redraws the wallpaper section, which reports back here), so only the status line
                // follows; it waits for the preview while the page is still being built.
                page.updateStatus();
                return;
            case 3:
                // Nothing to refresh once the page has been torn down.
                if (page.settingsColumn == null) return;
                page.refreshValues();
                return;
            case 1:
                if (page.visible) page.onPanelShow();
                return;
            case 2:
                if (page.homeButton != null && page.homeButton.isShown()) page.homeButton.requestFocus();
                return;
            case 4:
                if (page.screensaverSettings != null) page.screensaverSettings.updatePreview();
                page.updateStatus();
                return;
            case 5: {
                Intent intent = MaintenanceHelpActivity.findHomeSettingsIntent(page.activity);
                if (intent == null) {
                    Toaster.forActivity(page.activity).enqueue(page.localize("当前电视没有默认桌面设置入口", "No default home setting on this TV"), 2);
                    return;
                }
                try {
                    page.activity.startActivity(intent);
                } catch (ActivityNotFoundException | SecurityException error) {
                    Toaster.forActivity(page.activity).enqueue(page.localize("无法打开默认桌面设置", "Unable to open default home settings"), 2);
                }
                return;
            }
            case 6:
                page.updateStatus();
                return;
            case 7:
                if (page.settingsScroll != null) page.settingsScroll.scrollTo(0, page.scrollOffset);
                return;
            case 8: {
                if (!page.visible) return;
                View focused = page.activity.getCurrentFocus();
                page.onFocusChanged(focused);
                return;
            }
            default:
                if (page.settingsColumn == null) return;
                page.updatePinnedCount();
                page.updateStatus();
                return;
        }
    }
}
