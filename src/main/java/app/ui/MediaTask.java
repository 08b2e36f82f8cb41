/*
 * Runnable that delivers a finished media result to either the import dialog or the weather view.
 * Each target compares the generation value captured at start with its current one and drops stale
 * results.
 */
package app.ui;

import android.graphics.Bitmap;

import java.io.IOException;

public final class MediaTask implements Runnable {
    public final Object target;
    public final int index;
    public final ThemeInfo result;
    public final Object payload;
    public final int kind;
    public final boolean flag;
    public MediaTask(MediaImportDialog d, int g, ThemeInfo r, String m, boolean apply) { kind = 0; target = d; index = g; result = r; payload = m; flag = apply; }
public MediaTask(WeatherView v, int g, Bitmap b, boolean u, ThemeInfo s) { kind = 1; target = v; index = g; payload = b; flag = u; result = s; }
    @Override
    public final void run() {
int mode = kind;
if (mode != 0) {
    {
// The bitmap is recycled and not shown when the view is hidden or detached, when the generation
// has changed, or when u is false.
WeatherView v = (WeatherView) target; int g = index; Bitmap b = (Bitmap) payload; boolean u = flag; ThemeInfo s = result; v.currentKey = ""; if (v.hidden || !v.attached || g != v.generation || !u) { b.recycle(); return; } v.lastSource = v.settings.getCacheKey(s.themeId); v.background.setImageBitmap(b); v.options.run();
    }
} else {
    {
// Results are ignored after the dialog closes, after a newer generation starts, or while paused. A
// null result is a failure with message m. On success the dialog is dismissed, but an IOException
// while applying keeps it open with a notice and rebuilds the views.
MediaImportDialog d = (MediaImportDialog) target; int g = index; ThemeInfo r = result; String m = (String) payload; boolean u = flag; if (d.dialog != null && g == d.generation && !d.paused) { if (r == null) { d.saving = false; d.noticeText = m; }
else { d.selectedId = r.themeId; d.saving = false; try { d.server.onResult(d.mode, r.themeId, u); HostActivity a = d.activity; String done = u ? a.selectByMode("素材已保存并应用", "Media saved and applied") : a.selectByMode("素材已保存", "Media saved"); Toaster.showSuccess(a, done); d.dialog.dialog.dismiss(); return; } catch (IOException e) { d.noticeText = d.activity.selectByMode("素材已保存，应用未完成：", "Media saved; applying failed: ") + d.errorMessage(e); } } d.rebuildViews(); }
    }
}
    }
}
