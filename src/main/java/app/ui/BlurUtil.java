/*
 * Static helpers: one applies a blur to a view with a radius scaled by the view's width, the other
 * formats the chip description from Build fields.
 */
package app.ui;

import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;

import app.dispatch.StatusReporter;

public abstract class BlurUtil {
    public static void applyBlur(ScaledFrameLayout view, int intensity) {
        int baseWidth = Math.max(1, view.getWidth());
        // The radius is linear in both intensity and width against a 960 px reference: width 1920
        // with intensity 10 gives 10 * 0.48 * 1920 / 960 = 9.6. A zero width counts as 1.
        float blurRadius = intensity * 0.48f * baseWidth / 960.0f;
        // Intensity 0 sets a null effect, which removes any blur already on the view.
        RenderEffect effect = (intensity == 0) ? null : RenderEffect.createBlurEffect(blurRadius, blurRadius, Shader.TileMode.CLAMP);
        view.setRenderEffect(effect);
    }

    public static String getSocDescription() {
        String model = StatusReporter.cleanText(Build.SOC_MODEL);
        String manufacturer = StatusReporter.cleanText(Build.SOC_MANUFACTURER);
        // Without a model, a fixed notice is returned even if the manufacturer is known.
        if (model.isEmpty()) {
            return "系统未提供芯片型号";
        }
        return manufacturer.isEmpty() ? model : manufacturer + "  " + model;
    }
}
