/*
 * Focus listener that redraws the owner's content view on every focus gain or loss.
 */
package app.ui;

import android.view.View;

public final class FocusListener implements View.OnFocusChangeListener {
   public final int variant;
   public final VersionIndicator owner;
   
   public FocusListener(VersionIndicator owner, int variant) {
      this.variant = variant;
      this.owner = owner;
   }
   
   @Override
   public final void onFocusChange(View view, boolean hasFocus) {
      // Both branches call the same invalidate, so the variant has no effect on the result.
      switch(this.variant) {
      case 0:
         this.owner.content.invalidate();
         return;
      default:
         this.owner.content.invalidate();
      }
   }
}
