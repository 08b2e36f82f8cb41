/*
 * Runnable tied to the blocking activity, where kind selects one action: exit, a PIN prompt that
 * leads to kind 5 or 6, opening accessibility settings, or showing, hiding or re-checking the
 * block.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import home.quiet.tv.ChildBlockActivity;

public final class ChildBlockRunnable implements Runnable {
    public final ChildBlockActivity activity;
    // 按 kind 分派拦截页上的操作。
    public final int kind;
    public ChildBlockRunnable(ChildBlockActivity value, int mode) { kind = mode; activity = value; }
    @Override
    public final void run() {
        int mode = kind;
        ChildBlockActivity target = activity;
if (mode != 0) {
    {
if (mode == 1) { DialogRegistry.showPinDialog(target, new ChildBlockRunnable(target, 5), false, null); return; }
// Devices without an accessibility settings screen get a warning toast instead of a crash.
if (mode == 2) { try { target.startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS")); } catch (ActivityNotFoundException error) { Toaster.showWarning(target, "当前电视没有可用的无障碍设置入口"); } return; }
if (mode == 3) { DialogRegistry.showPinDialog(target, new ChildBlockRunnable(target, 6), false, null); return; }
if (mode == 4) { target.showBlockedScreen(); return; }
if (mode == 5) { target.dismissBlockedScreen(); return; }
// Kind 6 and any unlisted value re-read the package's rule and then show or dismiss the block to
// match it.
if (target.store.getRule(target.packageName).isActive(false)) target.showBlockedScreen(); else target.dismissBlockedScreen();
    }
} else target.onExitRequested();
    }
}
