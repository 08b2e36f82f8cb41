/*
 * Shows a bullet in place of each digit 0–9 in a text view, while the underlying text keeps the
 * digits.
 */
package app.ui;

import android.text.method.ReplacementTransformationMethod;

public final class PinMaskTransformationMethod extends ReplacementTransformationMethod {
   @Override
   public final char[] getOriginal() {
      return "0123456789".toCharArray();
   }

   @Override
   public final char[] getReplacement() {
      return "••••••••••".toCharArray();
   }
}
