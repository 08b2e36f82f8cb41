/*
 * Callbacks for showing, hiding, visibility changes and progress of a control.
 */
package app.ui;

public interface ControlListener {
   void hide();

   void onHide();

   void onProgress(float fraction, int index, int count);

   void onShow();

   void onVisibilityChanged(boolean visible);

   void setVisibility(int visibility);
}
