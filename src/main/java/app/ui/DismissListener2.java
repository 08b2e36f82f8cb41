/*
 * Runs cleanup when one of two dialogs is dismissed: kind 0 for a prompt dialog, and any other
 * value for a component dialog in the management activity. Both branches read their state from the
 * four generic fields, cast to the types that branch expects.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import app.components.ComponentManager;

import home.quiet.tv.AppManagementActivity;

/**
 * Dismiss listener shared by two dialogs; {@code kind} selects the cleanup.
 */
public final class DismissListener2
        implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object first;
    public final Object second;
    public final HostActivity host;
    public final Object third;
    public final Object fourth;

    /**
     * In the non-zero branch host is cast to AppManagementActivity, so there it must be one.
     */
    public DismissListener2(Object first, Object second, HostActivity host,
            Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.host = host;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (kind) {
        case 0: {
        final EditText inputView = (EditText) first;
        final PromptDialog promptDialog = (PromptDialog) second;
        final boolean[] committed = (boolean[]) third;
        final Runnable observer = (Runnable) fourth;
        inputView.setText("");
        promptDialog.background.clearBitmap();
        // The registry entry is removed only while it still maps host to this dialog, so a newer
        // dialog registered for the same host stays.
        if (DialogRegistry.pinDialogs.get(host) == promptDialog.dialog) {
            DialogRegistry.pinDialogs.remove(host);
        }
        // committed is a one-element flag array. The observer runs only when it is false and an
        // observer was given.
        if (!committed[0] && observer != null) {
            observer.run();
        }
            return;
        }

        default: {
        final ComponentManager components = (ComponentManager) first;
        final ComponentRowBinder combo = (ComponentRowBinder) second;
        final AppManagementActivity activity = (AppManagementActivity) host;
        final View anchor = (View) third;
        final String expectedKind = (String) fourth;
        // The row binder is detached first, even when the activity is finishing or destroyed.
        components.listeners.remove(combo);
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            // Focus returns to the anchor if it is still shown. Otherwise a weather dialog falls
            // back to the view tagged appearance-wall-mode, and other kinds request no focus.
            View focus = anchor != null && anchor.isShown()
                    ? anchor
                    : expectedKind.equals("weather")
                    ? activity.rootFrame.findViewWithTag("appearance-wall-mode")
                    : null;
            if (focus != null && focus.isShown()) {
                focus.requestFocusFromTouch();
            }
        }
            return;
        }
        }
    }
}
