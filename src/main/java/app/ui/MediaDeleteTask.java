/*
 * Deletes a media item and reports the outcome in two steps, each a MediaDeleteTask: kind 0 asks
 * the library manager to delete, turns an IOException into a localized message and posts a kind 1
 * task to the UI thread, which updates the delete confirmation sheet. The two constructors differ
 * only in argument order and in the kind they set. message holds the item to delete for kind 0 and
 * the error text, empty on success, for kind 1.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;

/** Implements Runnable and pairs with MediaLibraryPanel. */
public final class MediaDeleteTask implements Runnable {
  public final int kind;
  public final MediaLibraryPanel owner;
  public final String message;
  public final SheetDialog dialog;
  public final TextView statusText;
  public final AlphaFadeView button;
  public MediaDeleteTask(final MediaLibraryPanel owner, final String message, final SheetDialog dialog, final TextView statusText, final AlphaFadeView button) {
    kind = 0;
    this.owner = owner;
    this.message = message;
    this.dialog = dialog;
    this.statusText = statusText;
    this.button = button;
  }


  public MediaDeleteTask(final MediaLibraryPanel owner, final SheetDialog dialog, final String message, final TextView statusText, final AlphaFadeView button) {
    kind = 1;
    this.owner = owner;
    this.dialog = dialog;
    this.message = message;
    this.statusText = statusText;
    this.button = button;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0:
        final HostActivity activity = owner.context;
        String result;
        try {
          owner.libraryManager.deleteWallpaper(message);
          result = "";
        } catch (IOException exception) {
          result = String.valueOf(exception);
        }
        // The exception text only decides that the delete failed; the user sees a fixed message in
        // the current language mode.
        final String error = result.isEmpty()
          ? ""
          : activity.selectByMode("素材删除失败，请重试", "Unable to delete media. Retry.");
        // The sheet update is posted to the UI thread as a kind 1 task carrying the error text.
        activity.runOnUiThread(new MediaDeleteTask(owner, dialog, error, statusText, button));
        break;
        
      default:
        final ViewGroup actionRow = dialog.buttonBar;
        final HostActivity context = owner.context;
        // Skipped if the panel was released or another removal sheet replaced this one.
        if (!owner.released && owner.removeDialog == dialog) {
          owner.confirmPending = false;
          // Empty message means success: close the sheet, reset the selection, rebuild and confirm
          // with a toast naming wallpaper or media.
          if (message.isEmpty()) {
            dialog.dialog.dismiss();
            owner.selectionSource.reset();
            owner.rebuild();
            final String description = owner.target.equals("wallpaper")
              ? context.selectByMode("壁纸已删除", "Wallpaper deleted")
              : context.selectByMode("素材已删除", "Media deleted");
            Toaster.showSuccess(context, description);
          } else {
            statusText.setText(message);
            statusText.setVisibility(View.VISIBLE);
            // Re-enable the action button and every button in the bar so the user can retry.
            button.setEnabled(true);
            for (int index = 0; index < actionRow.getChildCount(); index++) {
              actionRow.getChildAt(index).setEnabled(true);
            }
          }
        }
        break;
    }
  }
}
