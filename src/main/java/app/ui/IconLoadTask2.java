/*
 * Loads an icon bitmap for a ChoiceItem and posts it through the dialog's main handler as a
 * BitmapApplier for the given ImageView. Mode 0 fetches a remote icon using string values held in
 * the dialog's catalog. Any other mode loads the installed app's icon and scales it to a width
 * derived from toPixels(56.0F). In both paths a failure ends the task quietly and nothing is
 * posted, so the view keeps what it showed.
 */
package app.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

import home.quiet.tv.AppManagementActivity;

import java.io.IOException;

public final class IconLoadTask2 implements Runnable {
    public final int mode;
    public final BatchIconDialog context;
    public final ChoiceItem request;
    public final ImageView view;

    public IconLoadTask2(BatchIconDialog context, ChoiceItem request, ImageView view, int mode) {
        this.mode = mode;
        this.context = context;
        this.request = request;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                BatchIconDialog dialog = this.context;
                ChoiceItem item = this.request;
                ImageView target = this.view;

                try {
                    AppManagementActivity activity = dialog.activity;
                    String packageName = item.packageName;
                    String activityName = item.iconId;
                    WeatherGpuResources catalog = dialog.catalog;
                    // These casts throw ClassCastException if a catalog field holds a non-String
                    // value, and that exception is not caught by the IOException handler below.
                    String iconBase = (String) catalog.vertexBuffer;
                    String iconVariant = (String) catalog.textureIds;
                    String iconStyle = (String) catalog.form;
                    Bitmap bitmap = ComponentChecker.loadRemoteIcon(activity, packageName, activityName, iconBase, iconVariant, iconStyle, 128);
                    dialog.mainHandler.post(new BitmapApplier(dialog, target, bitmap, 0));
                    return;
                } catch (IOException ignored) {
                    return;
                }
            default:
                String packageName = this.request.packageName;
                ImageView imageView = this.view;
                BatchIconDialog owner = this.context;
                AppManagementActivity activity = owner.activity;

                try {
                    Bitmap icon = ComponentChecker.loadAppIcon(activity, packageName, activity.getPackageManager().getApplicationInfo(packageName, 0));
                    // Width is at least 64 pixels, and height keeps the icon's aspect ratio with a
                    // floor of 1. Example: a 200x100 icon at width 112 gives height 100*112/200 =
                    // 56.
                    int width = Math.max(64, activity.toPixels(56.0F));
                    int height = Math.max(1, icon.getHeight() * width / icon.getWidth());
                    Bitmap scaled = Bitmap.createScaledBitmap(icon, width, height, true);
                    // createScaledBitmap can return the source itself when no resize is needed, so
                    // the original is recycled only when a separate bitmap was made.
                    if (scaled != icon) {
                        icon.recycle();
                    }

                    // Every exception in this block is swallowed, including a missing package from
                    // getApplicationInfo or an ArithmeticException from a zero icon width.
                    owner.mainHandler.post(new BitmapApplier(owner, imageView, scaled, 2));
                    break;
                } catch (Exception ignored) {
                }
        }
    }
}
