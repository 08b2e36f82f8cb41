/*
 * Holds the state of one app's action dialog: the app identity and callbacks passed in, the views
 * and bitmaps the dialog fills, and a single-thread executor plus a main-thread handler for moving
 * work off and back onto the UI thread. addIconTile builds labelled image slots into a row.
 * release tears everything down once: it cancels the tracker, clears the views, recycles the
 * bitmaps, queues a final task and shuts the executor down, then calls onDone. dismissDialog runs
 * release and then closes the dialog, so dialogHolder must be set before it is called.
 */
package app.ui;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import home.quiet.tv.AppManagementActivity;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * State and helpers of the action dialog shown for one app on the app-management screen.
 */
public final class AppActionDialog {

    public final AppManagementActivity activity;
    public final Context context;
    public final String packageName;
    public final String label;
    public final ResolveInfo resolveInfo;
    public final IconSet model;
    public final String firstField;
    public final String secondField;
    public final int count;
    public final IconActionRunner primaryAction;
    public final IconActionRunner onDone;
    public final CoverStore iconCache;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public SheetDialog dialogHolder;
    public TextView titleView;
    public AlphaFadeView panelOne;
    public AlphaFadeView panelTwo;
    public AlphaFadeView panelThree;
    public ImageView iconViewOne, iconViewTwo;
    public final DownloadHandle tracker = new DownloadHandle(null);
    public final String summary;
    public File cacheFile;
    public Bitmap bitmapOne, bitmapTwo;
    /**
     * Volatile so a change made on one thread is seen by the executor or main thread on their next
     * read.
     */
    public volatile boolean running, dismissed;
    public JSONObject state;

    public AppActionDialog(AppManagementActivity activity, AppManagementActivity context, String packageName,
            String label, ResolveInfo resolveInfo, IconSet model, String firstField, String secondField,
            int count, IconActionRunner primaryAction,
            IconActionRunner onDone) {
        this.activity = activity;
        this.context = context;
        this.packageName = packageName;
        this.label = label;
        this.resolveInfo = resolveInfo;
        this.model = model;
        this.firstField = firstField;
        this.secondField = secondField;
        this.count = count;
        this.primaryAction = primaryAction;
        this.onDone = onDone;
        // The cover name is looked up once here, so summary does not follow later changes in the
        // store.
        iconCache = CoverStore.getInstance(activity);
        summary = iconCache.getCoverName(packageName);
    }

    /** Releases the dialog's resources and closes it, unless work is running or it is already closed. */
    public final void dismissDialog() {
        // While running is set the dialog stays open. Once dismissed is set, a second call does
        // nothing. A null dialogHolder past this check throws NullPointerException.
        if (running || dismissed) return;
        SheetDialog finishedDialog = dialogHolder;
        release();
        // The dismiss listener is cleared first, so closing the dialog here does not fire it after
        // release has already run.
        finishedDialog.dialog.setOnDismissListener(null);
        finishedDialog.dialog.dismiss();
    }

    /**
     * Each tile has width 0 and weight 1, so tiles in the row share its width equally. The tile
     * holds a dimmed 12-size title, an 8-unit spacer and a 126-unit-tall image, and the image view
     * is returned for the caller to fill.
     */
    public final ImageView addIconTile(LinearLayout result, String title, String search) {
        LinearLayout tile = activity.createColumn();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        // Only tiles after the first get the 24-unit left gap. With two tiles, the first has
        // margin 0 and the second 24 converted to pixels.
        if (result.getChildCount() > 0) params.leftMargin = activity.toPixels(24f);
        result.addView(tile, params);
        tile.addView(activity.createDimmedText(title, 12));
        activity.addSpacer(tile, 8f);
        ImageView target = new ImageView(activity);
        // The search string travels on the view's tag, so it can be read back from the view
        // itself.
        target.setTag(search);
        target.setContentDescription(title);
        target.setScaleType(ImageView.ScaleType.FIT_CENTER);
        tile.addView(target, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                activity.toPixels(126f)));
        return target;
    }

    public final void release() {
        // Runs only once; later calls do nothing.
        if (dismissed) return;
        dismissed = true;
        tracker.cancel();
        // The views drop their drawables before the bitmaps are recycled, so no view keeps
        // pointing at a recycled bitmap.
        if (iconViewOne != null) iconViewOne.setImageDrawable(null);
        if (iconViewTwo != null) iconViewTwo.setImageDrawable(null);
        if (bitmapOne != null) bitmapOne.recycle();
        if (bitmapTwo != null) bitmapTwo.recycle();
        // The task is queued before shutdown(), which still runs tasks already submitted but
        // rejects new ones. This makes it the last task the executor accepts.
        executor.execute(new IconReplaceTask(this, 3));
        executor.shutdown();
        // onDone runs on the calling thread straight away, without waiting for the queued task.
        onDone.run();
    }

    public final String chooseText(String chinese, String english) {
        return activity.useChineseText ? chinese : english;
    }

}
