/*
 * Runnable that stores up to five untyped fields and an int kind, and run() casts the fields back
 * to the types that kind expects. Kinds 0 to 2 work on the apps panel: kind 0 routes an app
 * action, kind 1 saves the boot-app setting, and kind 2 executes an action and posts the resulting
 * message back to the UI. Kind 3 swaps a first prompt for the recovery-code keypad dialog, and
 * kind 4 applies the outcome of a note save. Any other kind saves an input pairing, holding the
 * pairing manager's lock while it checks and writes shared state.
 */
package app.ui;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action.DeferredTask;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import app.maintenance.AppActionHandler;

// 按 kind 分派的延迟任务：应用操作、开机自启、恢复码、记事保存与输入配对保存。
public final class ActionRunnable3 implements Runnable {
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;
    public final Object callback;
    public final Object text;
    public final int kind;
    /**
     * Generic constructor: callers must place each object in the slot that run() casts for the
     * given mode, or a ClassCastException is thrown only when the task runs.
     */
    public ActionRunnable3(Object key, Object opened, Object activity, Object panel, Object pressed, int mode) {
        kind = mode;
        primary = key;
        secondary = opened;
        tertiary = activity;
        callback = panel;
        text = pressed;
    }
/**
 * Kind 1 slots: the sheet holder goes in callback and the boot-app value goes in text, matching
 * the casts in run().
 */
public ActionRunnable3(AppsPanel p, ChildModeStore s, String n, String e, DesktopBackupManager d) { kind = 1; primary = p; secondary = s; tertiary = n; text = e; callback = d; }
/**
 * Kind 2 puts the action in secondary and the entry in tertiary, which is the reverse of their
 * constructor parameter order.
 */
public ActionRunnable3(AppsPanel p, AppEntry2 i, AppAction a, String c, DesktopBackupManager d) { kind = 2; primary = p; tertiary = i; secondary = a; text = c; callback = d; }
    @Override
    public final void run() {
// Kinds 0 and 1 are tested first, then 4, 3 and 2; every other value falls through to the pairing
// save at the end. Kind 1 refreshes and re-renders the panel before it dismisses the sheet; an
// IOException from setBootApp skips all of those steps and shows the error on the sheet instead.
int mode = kind;
// Does nothing once the panel is detached. Uninstall passes the child-mode check first; other
// actions run at once with an empty confirmation.
if (mode == 0) { AppsPanel p = (AppsPanel) primary; AppAction a = (AppAction) secondary; AppEntry2 i = (AppEntry2) tertiary; DesktopBackupManager d = (DesktopBackupManager) callback; AlphaFadeView b = (AlphaFadeView) text; if (!p.attached) return; if (a == AppAction.UNINSTALL) DialogRegistry.checkChildModeThenPrompt(p.activity, i.packageName, new AppActionHandler(p, d, i, a), new ViewAction(b, 2)); else p.runAction(d, i, a, ""); }
else if (mode == 1) { AppsPanel p = (AppsPanel) primary; ChildModeStore s = (ChildModeStore) secondary; String n = (String) tertiary, e = (String) text; DesktopBackupManager d = (DesktopBackupManager) callback; try { s.setBootApp(n, e); p.requestRefresh(); p.renderDetail(); ((FocusAwareDialog) d.store).dismiss(); p.showInfo("开机自启设置已保存"); } catch (IOException ex) { p.showSheetError(d, ex); } }
else {
    {
// The saving flag is cleared even if the dialog has already closed. A null list means failure: the
// save button is re-enabled only while confirming or when the draft is non-blank, an empty error
// is replaced by the bilingual default, and focus returns to the save button or, if it is absent,
// is posted to the stored target. On success the memos are replaced, then onClose runs and then
// after runs, and a toast appears only for a non-empty note.
if (mode == 4) { NoteController p = (NoteController) primary; List v = (List) secondary; String error = (String) tertiary; Runnable after = (Runnable) callback; String note = (String) text; HostActivity a = p.host; p.saving = false; if (!p.closed && p.dialog != null) { p.dialog.root.setEnabled(true); p.dialog.dialog.setCancelable(true); NoteController.setViewEnabled(p.closeButton, true); for (View h : p.views) NoteController.setViewEnabled(h, true); if (v == null) { if (p.saveButton != null) NoteController.setViewEnabled(p.saveButton, p.confirming || !p.draft.trim().isEmpty()); Toaster.showWarning(a, error.isEmpty() ? a.selectByMode("保存失败，记事与草稿已保留，请重试", "Save failed. Notes and draft are retained. Retry.") : error); if (p.saveButton != null) p.saveButton.requestFocusFromTouch(); else { String t = p.focusTarget; p.dialog.root.post(new DeferredTask(3, p, t, "memo-add", true)); } } else { p.memos = v; p.onClose.run(); after.run(); if (!note.isEmpty()) Toaster.showSuccess(a, note); } } return; }
// The shared done flag is set before the first prompt is dismissed. confirmPending is one array
// shared by the verifier and the dismiss listener, so both see the same pending state.
if (mode == 3) { boolean[] done = (boolean[]) primary; PromptDialog first = (PromptDialog) secondary; HostActivity a = (HostActivity) tertiary; Runnable accepted = (Runnable) callback; done[0] = true; first.dialog.dismiss(); ChildModeStore childStore = new ChildModeStore(a, 1); DeviceRules rules = new DeviceRules(2, a); PromptDialog prompt = new PromptDialog(rules, "使用恢复码", "输入本机的 6 位数字恢复码", "lock-keyhole", 633.6f, false); EditText input = DialogRegistry.createPinField(rules); rules.addSpacer(prompt.topBar, 23.04f); prompt.topBar.addView(input, new LinearLayout.LayoutParams(-1, rules.dp(64.16f))); input.setContentDescription("恢复码"); Button[] keys = DialogRegistry.buildKeypad(rules, prompt, input); TextView error = DialogRegistry.addHintView(rules, prompt, input); boolean[] confirmPending = new boolean[] { false }; Dialog dialog = prompt.dialog;
// The Runnable held in text goes to both the verifier and the dismiss listener. The dialog is
// registered per activity in pinDialogs before it is shown with initial focus on keys[4].
AlphaFadeView cancel = prompt.addButton(new DialogDismissTask2(dialog, 0), "取消", false); AlphaFadeView confirm = prompt.addButton(new RecoveryCodeVerifier(childStore, input, error, confirmPending, prompt, a, accepted, (Runnable) text), "确认", true); DialogRegistry.addArrowIcon(rules, confirm); DialogRegistry.linkFocusIds(input, keys, cancel, confirm, null); rules.addSpacer(prompt.content, 24.96f); TextView hint = rules.createText("请输入家长事先保存的恢复码", 14.98f, 26, 0xb3ffffff); hint.setGravity(17); prompt.content.addView(hint); DialogRegistry.pinDialogs.put(a, dialog); dialog.setOnDismissListener(new DismissListener2(input, prompt, a, confirmPending, (Runnable) text, 0)); prompt.show(keys[4]); return; }
// Any exception becomes the message, falling back to a default when it has none. A CoverActionTask
// is posted on both success and failure.
if (mode == 2) { AppsPanel p = (AppsPanel) primary; AppAction action = (AppAction) secondary; AppEntry2 info = (AppEntry2) tertiary; String confirmation = (String) text; DesktopBackupManager command = (DesktopBackupManager) callback; String message; try { message = new OperationExecutor(p).executeAction(p.shell, info, action, new CallableTask(p, action, info, confirmation)); } catch (Exception ex) { message = ex.getMessage() == null ? "操作未完成" : ex.getMessage(); } p.postToUi(new CoverActionTask(p, command, message, 2)); return; }
    // The candidate is checked before locking, and the request is checked again under the lock, so
    // a replaced request aborts the save. An HDMI name is the verdict, or the label when the
    // verdict is empty. For example, the verdict "Game" fails if another source id is already
    // labelled "Game". A failure is recorded only if q is still the current request. The finally
    // block always clears confirming and publishes state.
    InputPairingManager m = (InputPairingManager) primary; PairingRequest q = (PairingRequest) secondary; String s = (String) tertiary, t = (String) callback, n = (String) text; try { SourceEntry c = m.validateCandidate(q.sessionId); if (c == null) throw new IllegalStateException("入口已消失"); synchronized (m) { if (m.request != q) throw new IllegalStateException("测试已变化"); q.recordResult(s, c.scope, m.settings.sourcePairingFingerprint(), true, t, n, SystemClock.elapsedRealtime()); if (c.inputDevice != null) m.settings.savePairing(new JSONObject().put("id", ComponentChecker.panelId(c.inputDevice)).put("scope", c.scope).put("transport", c.transport).put("source", t).put("request", q.testId).put("confirmedAt", System.currentTimeMillis()), null, null, "", "", q.configKey); else if (c.hdmiSource != null) { String name = q.verdict.isEmpty() ? c.label : q.verdict; JSONObject labels = m.settings.getSourcePairing().optJSONObject("labels"); if (labels != null && !q.verdict.isEmpty()) { Iterator<String> it = labels.keys(); while (it.hasNext()) { String id = it.next(); if (!id.equals(c.sourceId) && name.equals(m.settings.labelFor(id))) throw new IllegalStateException("此名称已由其他配对端口使用，请先校准该端口或恢复配对默认设置"); } } m.settings.savePairing(null, c.hdmiSource, name, c.sourceId, c.kind, q.configKey); } q.lastEvent = c.inputDevice != null ? "entry" : c.hdmiSource != null ? "hdmi" : "observed_input"; q.status = "SAVED"; } } catch (Exception ex) { synchronized (m) { if (m.request == q) { q.status = "FAILED"; m.error = ex.getMessage() == null ? "保存失败，原配置保留" : ex.getMessage(); } } DiagnosticLog2.logFailure("input.pairing.save_failed", ex);
} finally { synchronized (m) { m.confirming = false; m.publishState(); } }
}
    }
    }
}
