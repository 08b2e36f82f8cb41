/*
 * Closes dialogs in two ways, depending on which constructor built it. As a Runnable it dismisses
 * a given dialog. As a dismiss listener it unhooks a component row and returns focus to the view
 * that opened the dialog. Each constructor leaves the other's fields null, so run needs the dialog
 * constructor and onDismiss needs the component constructor.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;

import app.components.ComponentManager;
import home.quiet.tv.AppManagementActivity;

import android.app.Dialog;

public final class DialogDismissTask2 implements Runnable, DialogInterface.OnDismissListener {
    public final int mode;
    public final Dialog dialog;
    public final ComponentManager components;
    public final ComponentRowBinder binder;
    public final AppManagementActivity activity;
    public final View opener;
    public final String device;

    /**
     * Used for run: only mode and dialog are set.
     */
    public DialogDismissTask2(final Dialog dialog, final int mode) {
        this.mode = mode;
        this.dialog = dialog;
        this.components = null;
        this.binder = null;
        this.activity = null;
        this.opener = null;
        this.device = null;
    }

    /**
     * Mode 1: the optional-component dialog closed. Its row stops listening, and focus goes back
     * to the view that opened it while that view is still shown.
     */
    public DialogDismissTask2(final ComponentManager components, final ComponentRowBinder binder,
            final AppManagementActivity activity, final View opener, final String device, final int mode) {
        this.mode = mode;
        this.dialog = null;
        this.components = components;
        this.binder = binder;
        this.activity = activity;
        this.opener = opener;
        this.device = device;
    }

    @Override
    public final void onDismiss(final DialogInterface closed) {
        components.listeners.remove(binder);
        // The finishing and null checks come before isShown, so the opener is never touched during
        // shutdown or when absent.
        if (!activity.isFinishing() && opener != null && opener.isShown()) {
            opener.requestFocus();
        }
    }

    @Override
    public final void run() {
        switch (mode) {
        // Every mode dismisses the dialog.
        default:
            dialog.dismiss();
            return;
        }
    }
}
