/*
 * Forwards each global layout pass of the observed view tree to the target's watchLayout.
 */
package app.ui;

import android.view.ViewTreeObserver;

public final class ScreenLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener{
 public final DesktopSettings target;public ScreenLayoutListener(DesktopSettings target){this.target=target;}
 @Override
 public final void onGlobalLayout(){target.watchLayout();}}
