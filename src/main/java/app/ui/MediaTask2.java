/*
 * Runs one of two actions for a media id on an OptionSelector, chosen by kind. Kind 0 focuses the
 * matching appearance option and scrolls it into view. Any other kind saves the id, either through
 * a dispatch task on the host's single executor or by writing it straight to the panel's value
 * source.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;

import app.dispatch.SwitchDispatcher;
import app.io.CancelCheck;

import java.io.IOException;

public final class MediaTask2 implements Runnable {
  public final int kind;
  public final OptionSelector panel;
  public final String mediaId;

  public MediaTask2(OptionSelector panel, String mediaId, int kind) {
    this.kind = kind;
    this.panel = panel;
    this.mediaId = mediaId;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        // The id suffix is appended only in inline, pending or locked mode; otherwise the tag is
        // just the appearance key.
        String selectedTag = panel.inline || panel.pendingChange || panel.locked
            ? TagKeys.concat("-", mediaId)
            : "";
        View view = panel.findViewWithTag("appearance-" + panel.key + selectedTag);
        if (view != null) {
          view.requestFocusFromTouch();
          Rect bounds = new Rect();
          view.getDrawingRect(bounds);
          // Requesting the view's own drawing rect brings the whole option on screen.
          view.requestRectangleOnScreen(bounds, false);
        }
        break;
      }
      default:
        // pendingFocus is set before the dispatch task is queued, so a second run while one is in
        // flight does nothing.
        if (panel.pendingFocus) {
          break;
        }
        if (panel.notifyOnSave) {
          panel.pendingFocus = true;
          HostActivity host = panel.host;
          SwitchDispatcher dispatcher = new SwitchDispatcher(panel, mediaId, 12);
          CancelCheck cancelCheck = new CancelCheck(28, panel);
          DispatchTask4 task = new DispatchTask4(host, dispatcher, cancelCheck, 20);
          host.singleExecutor.execute(task);
          break;
        }
        // Success reports an empty string to onInputChanged, and a write failure reports the
        // exception message.
        try {
          panel.valueSource.write(mediaId);
          panel.onInputChanged("");
        } catch (IOException e) {
          panel.onInputChanged(e.getMessage());
        }
        break;
    }
  }
}
