/*
 * Connects a DesktopSettingsPage to two callbacks. paint hands drawing to the page's activity, and
 * onResult writes a backup status into the row tagged "desktop-backups".
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class BackupStatusListener implements CanvasPainter, ResultListener {
    public final DesktopSettingsPage owner;

    public BackupStatusListener(DesktopSettingsPage owner) {
        this.owner = owner;
    }

    @Override
    public void paint(Canvas canvas, Paint paint) {
        owner.activity.drawContent(canvas);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onResult(Object value, String error) {
        List<JsonEntry> records =
            (List<JsonEntry>) value;
        // A result that arrives after the page has left its second screen or lost its layout is
        // dropped.
        if (!owner.secondScreen || owner.rootLayout == null) return;
        SettingsRow row = owner.rootLayout.findViewWithTag("desktop-backups");
        // A non-empty error wins over the records, an empty list gives the not-yet-backed-up text,
        // and otherwise the first record's createdAt is shown as month/day time. error must be
        // non-null, since isEmpty is called on it.
        row.setValueText(!error.isEmpty() ? "暂不可用"
            : records.isEmpty() ? "尚未备份"
            : new SimpleDateFormat("MM/dd HH:mm:ss", Locale.ROOT)
                .format(new Date(records.get(0).request.createdAt)));
    }
}
