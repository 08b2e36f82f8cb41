/*
 * Adapter that exposes a ScreensaverPanel through the TextChannel and ChildLink interfaces,
 * forwarding media selection, reset and idle-time reads and writes to the panel. Its label shows
 * the pending selection, or the configured media id when nothing is selected.
 */
package app.ui;

import android.view.View;

import java.util.Objects;

import java.io.IOException;

public final class ScreensaverMediaBinder implements TextChannel, ChildLink {
    public final ScreensaverPanel host;

    public ScreensaverMediaBinder(ScreensaverPanel host) {
        this.host = host;
    }

    @Override
    public String getLabel() {
        ScreensaverPanel panel = this.host;
        return panel.selectedMedia.isEmpty() ? panel.config.mediaId : panel.selectedMedia;
    }

    @Override
    public void reset() {
        ScreensaverPanel panel = this.host;
        panel.selectedMedia = "";
        // Reset restores the stored settings and clears the selection before refreshing and
        // refocusing the media row.
        panel.config = panel.configStore.currentSettings();
        panel.refreshVisibility();
        panel.updatePreview();
        panel.mediaRow.requestFocusFromTouch();
    }

    @Override
    public void setState(String media, boolean enabled) throws IOException {
        this.host.selectMedia(media, enabled);
    }

    /**
     * Stores the chosen media as the pending selection, and an empty id stops there. Otherwise the
     * edit is applied, the selection is cleared, and focus moves to the tile tagged for the
     * configured media, or to the media row if there is no such tile, with a success toast. An
     * IOException leaves the selection in place and shows its message as a warning.
     */
    @Override
    public void remove(String media) {
        ScreensaverPanel panel = this.host;
        panel.selectedMedia = media;
        HostActivity activity = panel.activity;
        if (media.isEmpty()) {
            return;
        }
        try {
            panel.applyEdit(new TaskRouter(12, panel));
            panel.selectedMedia = "";
            panel.refreshVisibility();
            panel.updatePreview();
            View view = panel.mediaPanelView.findViewWithTag("saver-media-" + panel.config.mediaId);
            if (view == null) {
                view = panel.mediaRow;
            }

            Objects.requireNonNull(view);
            view.post(new FocusRequestTask(view, 1));
            Toaster.showSuccess(activity, activity.selectByMode("屏保素材已应用", "Screensaver media applied"));
        } catch (IOException e) {
            String message = e.getMessage();
            activity.getClass();
            Toaster.showWarning(activity, message);
        }
    }

    @Override
    public void write(String value) throws IOException {
        ChildRecordAction action = new ChildRecordAction(value, 12);
        this.host.applyEdit(action);
    }

    @Override
    public String read() {
        // The idle time is returned as decimal text, so 5 minutes becomes "5".
        return String.valueOf(this.host.config.idleMinutes);
    }
}
