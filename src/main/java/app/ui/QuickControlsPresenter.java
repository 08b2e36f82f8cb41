/*
 * Shows a quick-controls panel over the home screen and lends the home button row to it while it
 * is open. The constructor saves the parent's descendant focusability and the activity's volume
 * stream, restores saved focus tags, adds a TouchPassthroughLayout holding a QuickPanelView to the
 * overlay, and gives each home button focus and touch listeners. hide undoes each of these, then
 * fades the panel out or removes the container. Loading runs on a single-thread executor, and
 * restoreFocus and updateFocusStates keep the buttons' selected and activated states in step with
 * where focus is.
 */
package app.ui;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import home.quiet.tv.HomeActivity;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class QuickControlsPresenter implements ContentHost {
    public final HomeClockView buttons;
    public final FrameLayout overlay;
    public final long startTime = SystemClock.uptimeMillis();
    public final HomeActivity activity;
    public final ViewGroup parent;
    public final TouchPassthroughLayout container;
    public final WallpaperCommand controller;
    public final int originalDescendantFocusability;
    public final int originalVolumeStream;
    public final QuickPanelView controls;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Tags of views to focus when focus is restored; an empty string means none. Both come from
     * saved state under the inline-return-focus and inline-header-focus keys.
     */
    public String returnFocusTag = "";
    public String headerFocusTag = "";
    public boolean restored;
    public boolean dismissed;
    public boolean focusRestored;
    public TaskRunnable2 hideAction;

    public QuickControlsPresenter(HomeActivity activity,
                                  CanvasDiagnosticView overlay,
                                  ViewGroup parent,
                                  HomeClockView buttons,
                                  float density,
                                  boolean rotated,
                                  WallpaperCommand controller,
                                  Bundle savedState) {
        this.activity = activity;
        this.overlay = overlay;
        this.parent = parent;
        this.buttons = buttons;
        this.controller = controller;
        // These two values are saved before being changed below, so hide can put them back
        // exactly.
        originalDescendantFocusability = parent.getDescendantFocusability();
        originalVolumeStream = activity.getVolumeControlStream();
        container = new TouchPassthroughLayout(this, activity, buttons);
        container.setClipChildren(false);
        container.setClipToPadding(false);
        this.controls = new QuickPanelView(activity, density, rotated, this, new TaskRouter(3, this));
        container.addView(controls, controls.createWindowParams());
        controls.restoreState(savedState);
        if (savedState != null) {
            returnFocusTag = savedState.getString("inline-return-focus", "");
            headerFocusTag = savedState.getString("inline-header-focus", "");
        }
        // FOCUS_AFTER_DESCENDANTS lets the home buttons inside the parent take focus before the
        // parent itself does.
        parent.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        for (TextView button : buttons.buttonViews) {
            button.setFocusable(true);
            button.setFocusableInTouchMode(true);
            button.setLongClickable(false);
            button.setOnTouchListener(new ClickTouchListener(button));
            button.setOnFocusChangeListener(new FocusChangeListener(5, this));
        }
        // While the panel is open the volume keys act on the music stream.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        overlay.addView(container, new FrameLayout.LayoutParams(-1, -1));
    }

    public final void hide() {
        // dismissed is set first so updateFocusStates and isReady stop acting during teardown.
        dismissed = true;
        if (hideAction != null) {
            hideAction.run();
        }
        controls.release();
        controls.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        controls.setFocusable(false);
        controls.setFocusableInTouchMode(false);
        controls.clearFocus();
        for (TextView button : buttons.buttonViews) {
            button.setOnFocusChangeListener(null);
            button.setOnTouchListener(null);
            button.setFocusable(false);
            button.setFocusableInTouchMode(false);
            button.setLongClickable(true);
            button.setSelected(false);
            button.setActivated(false);
            QuietTvUtils.applyPressFeedback(button, false);
        }
        buttons.refresh();
        parent.setDescendantFocusability(originalDescendantFocusability);
        activity.setVolumeControlStream(originalVolumeStream);
        // After shutdown any replaceContent call is rejected by the executor, though tasks already
        // queued still run.
        executor.shutdown();
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            // The offset is -6 px for every 960 px of screen width, so a 1920-px-wide screen gives
            // -12.
            float outgoingOffset =
                    (float) (-6 * activity.getResources().getDisplayMetrics().widthPixels) / 960.0f;
            PageReadyTask fadeOut = new PageReadyTask(this, 0);
            // The panel fades only when it can animate and has some alpha left; otherwise the
            // follow-up task runs at once. When the activity is finishing or destroyed, the
            // container is removed directly instead.
            if (ViewAnimations.isAnimatable(controls) && !(controls.getAlpha() <= 0.0f)) {
                new FadeOutOnDetach(controls, outgoingOffset, fadeOut);
            } else {
                fadeOut.run();
            }
            return;
        }
        overlay.removeView(container);
    }

    @Override
    public final TimedList getPanel() {
        // Returns only what the store already has cached under the quick-controls folder; no load
        // is started here.
        return new ShortcutStore(new File(activity.getFilesDir(), "quick-controls")).peekCached();
    }

    @Override
    public final void replaceContent(ResultConsumer result, ResultConsumer error) {
        DispatchTask4 load = new DispatchTask4(this, result, error, 8);
        executor.execute(load);
    }

    @Override
    public final void clear() {
        updateFocusStates();
    }

    @Override
    public final boolean isReady() {
        // Ready only while the panel is shown, not dismissed, and focus is not in the home button
        // row.
        return !dismissed && !buttons.appRow.hasFocus() && controls.isShown();
    }

    @Override
    public final BlurredBackgroundDrawable createDialog(QuickPanelView panel) {
        return new BlurredBackgroundDrawable(panel,
                (float) activity.getResources().getDisplayMetrics().widthPixels / 960.0f, controller,
                executor);
    }

    public final void restoreFocus() {
        String targetTag;
        // On the first call the saved header tag is the target. On later calls it is the tag of
        // the focused view in the app row, or empty when nothing there is focused or the tag is
        // not a String.
        if (focusRestored) {
            final View focused = buttons.appRow.findFocus();
            targetTag = focused != null && focused.getTag() instanceof String
                    ? (String) focused.getTag()
                    : "";
        } else {
            targetTag = headerFocusTag;
        }
        headerFocusTag = "";
        // A pending return tag clears the target, so focus goes to the controls now and is moved
        // to that tag later by focusLater.
        if (!returnFocusTag.isEmpty()) {
            targetTag = "";
        }
        final int targetIndex = buttons.homeButtons.indexOf(targetTag);
        // When focus goes to a home button other than "control", the panel is hidden. A tag not in
        // homeButtons gives index -1, so the panel stays visible and takes focus itself.
        controls.setVisibility(targetIndex >= 0 && !"control".equals(targetTag)
                ? View.INVISIBLE
                : View.VISIBLE);
        if (targetIndex >= 0) {
            buttons.buttonViews.get(targetIndex).requestFocus();
        } else {
            controls.requestFocus();
        }
        controls.attachListeners();
        controls.requestLoad(null);
        if (!returnFocusTag.isEmpty()) {
            controls.focusLater(returnFocusTag);
            returnFocusTag = "";
        }
        // From here on restoreFocus follows current focus instead of the saved header tag.
        focusRestored = true;
        updateFocusStates();
    }

    public final void updateFocusStates() {
        if (dismissed) {
            return;
        }
        for (int index = 0; index < buttons.buttonViews.size(); index++) {
            final TextView button = buttons.buttonViews.get(index);
            final boolean selected = button.isFocused();
            // Only the "control" button is marked selected, and only while the panel is visible.
            // The index check covers buttonViews entries with no matching homeButtons entry.
            button.setSelected(index < buttons.homeButtons.size()
                    && "control".equals(buttons.homeButtons.get(index))
                    && controls.getVisibility() == View.VISIBLE);
            // The activated state follows focus, and press feedback is applied only when that
            // state changes.
            if (button.isActivated() != selected) {
                button.setActivated(selected);
                QuietTvUtils.applyPressFeedback(button, selected);
            }
        }
        buttons.refresh();
    }

    @Override
    public final void quickContentReady(View panel) {
        // The draw listener is installed only once, since hideAction is no longer null afterwards,
        // and never while restored is true.
        if (!restored && hideAction == null) {
            hideAction =
                    QuietTvUtils.addDrawListener(panel, new DispatchRunnable(this, panel, 17));
        }
    }
}
