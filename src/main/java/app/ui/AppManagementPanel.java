/*
 * Base for the panels of the app-management screen. Each panel wraps its activity as a Context and
 * reads the scale factor and the shared button array from it. Subclasses supply the init, destroy,
 * pause and refresh hooks, and the other hooks default to doing nothing. createContentLayout
 * builds the header and content column that subclasses fill. The active flag gates every user
 * message and the focus check, so a panel that is not active shows nothing.
 */
package app.ui;

import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import home.quiet.tv.AppManagementActivity;

public abstract class AppManagementPanel extends ContextWrapper {

    /**
     * The host activity; every UI helper and message goes through it.
     */
    public final AppManagementActivity activity;
    public LinearLayout rootLayout;
    /**
     * The show methods display something only while this is true, and hasFocusedButton scans
     * buttons only while it is true.
     */
    public boolean active;
    /**
     * Copied from activity.uiScale once, at construction, so a later change to the scale is not
     * seen here.
     */
    public final float density;
    /**
     * Set by createContentLayout and null until that method runs.
     */
    public LinearLayout headerView;

    public AppManagementPanel(final AppManagementActivity activity) {
        super(activity);
        this.activity = activity;
        this.density = activity.uiScale;
    }

    /**
     * Every panel except AppsPanel and its subclasses counts as a root panel.
     */
    public boolean isRootPanel() {
        return !(this instanceof AppsPanel);
    }

    /**
     * Builds a column with a header row of toPixels(26) height and a content area 6 below it.
     * Returns the content area and keeps the header in headerView.
     */
    public final LinearLayout createContentLayout() {
        AppManagementActivity activity = this.activity;
        LinearLayout column = activity.createColumn();
        // The column is stored as rootLayout before any child is added to it.
        this.rootLayout = column;
        this.headerView = activity.createRow();
        // -1 is MATCH_PARENT, so the header spans the full width.
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(-1, activity.toPixels(26.0f));
        column.addView(this.headerView, headerLp);
        LinearLayout contentView = activity.createColumn();
        // A height of zero with weight 1 makes the content area take all the height left below the
        // header.
        LinearLayout.LayoutParams contentViewLp = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        contentViewLp.topMargin = activity.toPixels(6.0f);
        column.addView(contentView, contentViewLp);
        activity.attachToBottomBar(column);
        return contentView;
    }

    public void setModel(final PopupContentView childView) {
        AppManagementActivity activity = this.activity;
        // The base version hands the view to the activity; subclasses may override it.
        activity.callSuperUiEvent(childView);
    }

    public final void addPanel(final LinearLayout container, final int dp) {
        AppManagementActivity activity = this.activity;
        // Delegates to the activity's addSpacer, with dp as the spacer size.
        activity.addSpacer(container, dp);
    }

    public final void showToast(final String notice) {
        if (this.active) {
            AppManagementActivity activity = this.activity;
            Toaster.showWarning(activity, notice);
        }
    }

    public final void showInfo(final String notice) {
        if (this.active) {
            AppManagementActivity activity = this.activity;
            Toaster.showSuccess(activity, notice);
        }
    }

    public final void showError(final String notice) {
        if (this.active) {
            AppManagementActivity activity = this.activity;
            Toaster.showWarning(activity, notice);
        }
    }

    public final void showNotice(final String notice) {
        if (this.active) {
            // Passes the text to activity.requestThumbnail instead of showing a toast.
            this.activity.requestThumbnail(notice);
        }
    }

    public final void closeActivity() {
        this.activity.finish();
    }

    /**
     * By default, back closes the whole activity; a panel that needs other back behavior overrides
     * this.
     */
    public void handleBack() {
        closeActivity();
    }

    public abstract void onPanelInit(final Bundle state);

    public abstract void onPanelDestroy();

    public void onPanelCreate(final Bundle state) {}

    public void onPanelShow() {}

    /** Called when the activity stops; panels with nothing to release keep this default. */
    public void onPanelResume() {}

    public abstract void onPanelPause();

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {}

    public void onLevelChanged(final int level) {}

    /**
     * Runs the action at once on the calling thread; nothing is queued.
     */
    public void postAction(final Runnable action) {
        action.run();
    }

    public boolean onKeyDown(final KeyEvent event) {
        // Returning false reports the key as not handled.
        return false;
    }

    public abstract void onPanelRefresh();

    public final boolean hasFocusedButton() {
        // A panel that is not active reports true without looking at any button.
        if (this.active) {
            Button[] buttons = this.activity.buttons;
            for (Button button : buttons) {
                // Null slots in the shared array are skipped.
                if (button != null && button.isFocused()) return true;
            }
            return false;
        }
        return true;
    }

    public final RowPanel createIconButton(final Drawable drawable, final float dp) {
        HostActivity activity = this.activity;
        RowPanel imageView = new RowPanel(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The first argument grows with the size, e.g. dp 40 gives 9.6; the color values are
        // passed as they stand.
        imageView.setBackgroundDrawable(activity.createGradientBackground(0.24f * dp, 234881023, 234881023, 0));
        QuietTvUtils.enableOutlineClip(imageView);
        imageView.setImageDrawable(drawable);
        // toPixels turns dp into pixels, giving a square button of dp by dp.
        imageView.setLayoutParams(new LinearLayout.LayoutParams(activity.toPixels(dp), activity.toPixels(dp)));
        return imageView;
    }
}
