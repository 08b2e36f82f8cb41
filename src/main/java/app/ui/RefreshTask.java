package app.ui;

/**
 * Small callbacks of the general settings page (DesktopSettingsPage) and the media import sheet,
 * chosen by kind: 0 refreshes the backup status row when backups change, 1 re-reads the desktop
 * settings after a phone-side configuration change, 2 restores the saved scroll position, 3 tries
 * the next system-settings entry, 4 detects the entries again, 7 refreshes the import sheet's
 * buttons and status.
 */
public final class RefreshTask implements Runnable {
    public final int kind;
    public final Object target;

    public RefreshTask(DesktopSettingsPage page, int kind) {
        this.kind = kind;
        this.target = page;
    }

    public RefreshTask(int kind, MediaImportDialog dialog) {
        this.kind = kind;
        this.target = dialog;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                DesktopSettingsPage page = (DesktopSettingsPage) target;
                if (page.active) page.refreshStatus();
                return;
            }
            case 1: {
                DesktopSettingsPage page = (DesktopSettingsPage) target;
                page.applyDesktopSettings();
                if (page.pageViews != null && page.active) page.pageViews.refreshController.refreshRows();
                return;
            }
            case 2: {
                DesktopSettingsPage page = (DesktopSettingsPage) target;
                page.pageViews.scrollView.scrollTo(0, page.scrollPosition);
                return;
            }
            case 3:
                // The entry that was just tried is marked as not working and the next one opens.
                ((DesktopSettingsPage) target).launchSystemSettings(true);
                return;
            case 4: {
                DesktopSettingsPage page = (DesktopSettingsPage) target;
                page.seenEntries.clear();
                page.settingsEntry = null;
                page.launchSystemSettings(false);
                return;
            }
            default: {
                MediaImportDialog dialog = (MediaImportDialog) target;
                if (dialog.dialog != null && !dialog.paused) dialog.updateButtons();
                return;
            }
        }
    }
}
