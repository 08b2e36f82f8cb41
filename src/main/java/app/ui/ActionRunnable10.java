/*
 * Runs one child-mode panel action, chosen by an integer code and bound to a package name string.
 * Codes 0, 1, 7, 8 and the default case do no work themselves. Each hands
 * ChildModePanel.verifyThenRun a new ActionRunnable10 for the same panel and argument, with code
 * 3, 4, 5, 6 or 2 in that order. The working codes toggle a rule lock, start a quiz session, flip
 * the child-mode override, record learning action 1, or open the quiz settings dialog. Each
 * working code reports IOException as a toast rather than throwing.
 */
package app.ui;

import app.action.AnswerRecord;
import app.io.AnswerSet;
import home.quiet.tv.ChildUsageService;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;

public final class ActionRunnable10 implements Runnable {
    /**
     * Selects the switch branch. Any value outside 0 to 8 falls to the default, which routes to
     * code 2.
     */
    public final int action;
    public final ChildModePanel owner;
    public final String argument;

    /**
     * Parameter order (panel, state, action) differs from the field declaration order.
     */
    public ActionRunnable10(ChildModePanel panel, String state, int action) {
        this.action = action;
        this.owner = panel;
        this.argument = state;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                ChildModePanel panel = owner;
                panel.verifyThenRun(new ActionRunnable10(panel, argument, 3));
                break;
            }
            case 1: {
                ChildModePanel panel = owner;
                panel.verifyThenRun(new ActionRunnable10(panel, argument, 4));
                break;
            }
            case 2: {
                AnswerRecord controller = owner.quizController;
                HostActivity host = controller.host;
                SheetDialog sheetDialog = controller.dialog;
                // An existing dialog is shown again as it is. Its settings are not reloaded, so
                // the argument of this runnable is ignored in that case.
                if (sheetDialog != null) {
                    sheetDialog.dialog.show();
                } else {
                    // Must be set before getAppSettings, which is passed controller.packageName
                    // rather than the local argument.
                    controller.packageName = argument;
                    try {
                        DesktopBackupManager manager = DesktopBackupManager.getInstance(host);
                        controller.backupManager = manager;
                        QuizSettingsStore store = manager.loadLearningRecord();
                        AnswerSet record = store.getAppSettings(controller.packageName);
                        controller.draft = record;
                        // Keeps the serialized JSON of the loaded record next to the editable
                        // draft object.
                        controller.settingsJson = record.toJson().toString();
                        controller.errorMessage = "";
                        controller.pending = store.getSession() != null;
                        controller.show();
                    } catch (IOException | JSONException e) {
                        String message = e.getMessage();
                        Toaster.forActivity(host).enqueue(message, 4);
                    }
                }
                break;
            }
            case 3: {
                String packageName = argument;
                ChildModePanel panel = owner;
                ChildModeRule rule = panel.prefs.getRule(packageName);
                // The rule is mutated before applyRule. Only a successful save notifies pairing
                // observers and refreshes the panel.
                rule.locked = !rule.locked;
                if (!panel.prefs.applyRule(packageName, rule, null)) {
                    panel.showToast("保存失败，请重试");
                } else {
                    PairingManager.getInstance(panel).notifyObservers();
                    panel.refreshState();
                    panel.focusRowFrom(4);
                }
                break;
            }
            case 4: {
                String packageName = argument;
                ChildModePanel panel = owner;
                try {
                    ChildUsageService.startQuizSession(panel, UUID.randomUUID().toString(), packageName);
                } catch (IOException e) {
                    panel.showToast(e.getMessage());
                }
                break;
            }
            case 5: {
                ChildModePanel panel = owner;
                String packageName = argument;
                // Reads the current state first. When it is on, learning action 2 is recorded and
                // the override becomes false. When it is off, action 3 is recorded and the
                // override becomes true.
                boolean childModeOn = panel.isChildModeOn(packageName);
                boolean enable = !childModeOn;
                try {
                    // The learning record is written before the rule, so an IOException from
                    // updateLearning skips the rule change entirely.
                    if (childModeOn) {
                        DesktopBackupManager.getInstance(panel).updateLearning(new ChildRecordAction(packageName, 2));
                    } else {
                        DesktopBackupManager.getInstance(panel).updateLearning(new ChildRecordAction(packageName, 3));
                    }
                    
                    ChildModeRule rule = panel.prefs.getRule(packageName);
                    rule.enabledOverride = enable;
                    if (!panel.prefs.applyRule(packageName, rule, null)) {
                        panel.showToast("保存失败，请重试");
                    } else {
                        PairingManager.getInstance(panel).notifyObservers();
                        panel.refreshState();
                        // selectedPackage must be non-null here. Toggling the selected package
                        // refocuses row 0; any other package moves focus back to the selected app.
                        if (panel.selectedPackage.equals(packageName)) {
                            panel.focusRowFrom(0);
                        } else {
                            panel.focusSelectedApp();
                        }
                    }
                } catch (IOException e) {
                    panel.showToast(e.getMessage());
                }
                break;
            }
            case 6: {
                ChildModePanel panel = owner;
                String packageName = argument;
                try {
                    // Records learning action 1 only. The rule is not changed and PairingManager
                    // observers are not notified.
                    DesktopBackupManager.getInstance(panel).updateLearning(new ChildRecordAction(packageName, 1));
                    panel.refreshState();
                    panel.focusRowFrom(1);
                } catch (IOException e) {
                    panel.showToast(e.getMessage());
                }
                break;
            }
            case 7: {
                ChildModePanel panel = owner;
                panel.verifyThenRun(new ActionRunnable10(panel, argument, 5));
                break;
            }
            case 8: {
                ChildModePanel panel = owner;
                panel.verifyThenRun(new ActionRunnable10(panel, argument, 6));
                break;
            }
            default: {
                ChildModePanel panel = owner;
                panel.verifyThenRun(new ActionRunnable10(panel, argument, 2));
                break;
            }
        }
    }
}
