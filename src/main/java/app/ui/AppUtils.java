package app.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Small app-wide helpers. display shows a value in a diagnostic line; versionSuffix closes a diagnostic report with the installed package's
 * version, build and install times as the package manager reports them.
 */
public final class AppUtils {
    private AppUtils() {}

    /** A value for a "key=value" diagnostic line; an absent or empty value shows as "none". */
    public static String display(String value) {
        return value == null || value.isEmpty() ? "none" : value;
    }

    public static String versionSuffix(Context context) {
        StringBuilder text = new StringBuilder("\n[\u5b89\u88c5\u5305]\n");
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            text.append("\u7248\u672c\uff1a").append(info.versionName)
                    .append("  \u6784\u5efa\u53f7 ").append(info.versionCode).append('\n')
                    .append("\u9996\u6b21\u5b89\u88c5 Unix \u6beb\u79d2\uff1a").append(info.firstInstallTime).append('\n')
                    .append("\u6700\u8fd1\u66f4\u65b0 Unix \u6beb\u79d2\uff1a").append(info.lastUpdateTime).append('\n');
        } catch (PackageManager.NameNotFoundException e) {
            text.append("\u7248\u672c\uff1a\u65e0\u6cd5\u8bfb\u53d6\n");
        }
        return text.toString();
    }

    /**
     * h-phone: a cover may be stored only for an app that is still installed; throws with a
     * user-facing message otherwise.
     */
    public static void checkApp(Context context, String packageName) throws java.io.IOException {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            throw new java.io.IOException("\u5e94\u7528\u5df2\u5378\u8f7d / App not installed");
        }
    }

    /** h-phone2: an icon-library design id that names an app's own icon, "app-icon:" plus the package. */
    public static boolean isAppIconRef(String id) {
        return id != null && id.startsWith("app-icon:");
    }

    /**
     * h-phone2: the preview of an app's own launcher icon in an icon-library shape and form. The
     * icon is drawn on a dark card of the shape's size (16:9 for "rectangle"; no card for the
     * "transparent" form), with the app's name under it for the "text" form; circle and square are
     * then framed like the library's assets.
     */
    public static android.graphics.Bitmap renderAppIcon(Context context, String packageName, String name, String style,
            String shape, String form, int size) throws java.io.IOException {
        android.graphics.drawable.Drawable icon;
        try {
            icon = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new java.io.IOException("\u5e94\u7528\u5df2\u5378\u8f7d / App not installed");
        }
        int width = size;
        int height = "rectangle".equals(shape) ? size * 9 / 16 : size;
        android.graphics.Bitmap card = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(card);
        if (!"transparent".equals(form)) canvas.drawColor(0xFF2A2D33);
        boolean text = "text".equals(form);
        int side = Math.round(Math.min(width, height) * (text ? 0.5f : 0.62f));
        int left = (width - side) / 2;
        int top = text ? Math.round(height * 0.14f) : (height - side) / 2;
        icon.setBounds(left, top, left + side, top + side);
        icon.draw(canvas);
        if (text) {
            android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(height * 0.11f);
            paint.setTextAlign(android.graphics.Paint.Align.CENTER);
            canvas.drawText(name, width / 2f, height - height * 0.12f, paint);
        }
        if ("rectangle".equals(shape)) return card;
        try {
            return QuietTvUtils.frameBitmap(card, shape, form, size);
        } finally {
            card.recycle();
        }
    }
}
