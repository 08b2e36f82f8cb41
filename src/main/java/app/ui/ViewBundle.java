/*
 * Immutable holder that keeps a FocusAwareDialog, an AdaptiveLinearLayout, a plain LinearLayout
 * container and a TaskRouter together, so they can be passed around as one value.
 */
package app.ui;

import android.widget.LinearLayout;

public final class ViewBundle {
  public final FocusAwareDialog state;
  public final AdaptiveLinearLayout controller;
  public final LinearLayout container;
  public final TaskRouter renderer;

  public ViewBundle(
      FocusAwareDialog state,
      AdaptiveLinearLayout controller,
      LinearLayout container,
      TaskRouter renderer) {
    this.state = state;
    this.controller = controller;
    this.container = container;
    this.renderer = renderer;
  }
}
