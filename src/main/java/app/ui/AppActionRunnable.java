/*
 * Runnable that carries out one user choice from the per-app action screen of
 * HomeAppActionsActivity, chosen by a fixed action code. The choices are: close, hide the app,
 * uninstall, cover settings, open app details in AppManagementActivity, remove from the home dock,
 * main menu, return a move request, open a replace or add picker, and pin or unpin. Each branch
 * either finishes the activity, often with a result message, or keeps it open and shows a notice.
 * Persistence goes through HomePrefs and ChildModeStore, and a failed save leaves the screen open
 * with a retry notice.
 */
package app.ui;

import android.content.Intent;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.HomeAppActionsActivity;

import java.util.ArrayList;

public final class AppActionRunnable implements Runnable {
    public final int action;
    public final HomeAppActionsActivity activity;

    public AppActionRunnable(HomeAppActionsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int action = this.action;
        HomeAppActionsActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.finish();
                break;
            case 1:
                // Apps that can't be hidden get a notice that they must stay or are unavailable,
                // and nothing is saved.
                if (!activity.canHide()) {
                    activity.showNotice("此应用必须保留或已不可用");
                    break;
                }
                // hideApp reports success as a boolean. Only on success does the screen finish
                // with a "hidden, restore from hidden apps" message. On failure it stays open with
                // a save-failed notice.
                if (
                        new HomePrefs(activity, 1).hideApp(activity.packageName)
                ) {
                    activity.finishWithResult(
                            "",
                            "已隐藏，可在隐藏应用中恢复",
                            true
                    );
                    break;
                }
                activity.showNotice("保存失败，请重试");
                break;
            case 2:
                // An empty block reason is the only case that allows uninstall. Any other reason
                // is shown as the notice, and no confirmation appears.
                if (!activity.getBlockReason().isEmpty()) {
                    activity.showNotice(activity.getBlockReason());
                    break;
                }
                activity.showUninstallConfirm();
                break;
            case 3:
                activity.openCoverSettings();
                break;
            case 4:
                activity.getClass();
                // Opens management page 0 focused on this package's details, passing the current
                // backdrop along. This screen then finishes, so Back does not return to it.
                activity.startActivity(
                        new Intent(activity, AppManagementActivity.class)
                                .putExtra("management-page", 0)
                                .putExtra("selected-package", activity.packageName)
                                .putExtra("focus-app-details", true)
                                .putExtra("backdrop", activity.backdrop)
                );
                activity.finish();
                break;
            case 5:
                ArrayList<String> packages =
                        new ChildModeStore(activity, 2)
                                .loadDockPackages();
                // remove returns false when the package is no longer in the saved dock list, for
                // example after the list changed elsewhere. The user is then asked to choose again
                // instead of saving a list that has nothing removed.
                if (!packages.remove(activity.packageName)) {
                    activity.showNotice("首页位置已变化，请重新选择");
                    break;
                }
                // Writes the shortened order through a second store instance. Success finishes
                // with a message that the app left the home screen but stays installed.
                if (
                        new ChildModeStore(
                                activity,
                                2
                        ).saveDockOrder(packages)
                ) {
                    activity.finishWithResult("", "已从首页移除，应用保留", true);
                    break;
                }
                activity.showNotice("保存失败，请重试");
                break;
            case 6:
                activity.showMainMenu();
                break;
            case 7:
                activity.getClass();
                // Returns a "move" request to the calling screen instead of acting here. It
                // carries the package and whether it is on the dock, and the caller handles the
                // reordering.
                activity.setResult(
                        HomeAppActionsActivity.RESULT_OK,
                        new Intent()
                                .putExtra("action", "move")
                                .putExtra("package", activity.packageName)
                                .putExtra("dock", activity.dock)
                );
                activity.finish();
                break;
            case 8:
                // Opens the app picker in "replace" mode; case 9 opens the same picker in "add"
                // mode.
                activity.loadPicker("replace", true);
                break;
            case 9:
                activity.loadPicker("add", true);
                break;
            default:
                // Pin toggle: a docked app asks for unpin confirmation first, while an undocked
                // app is added to the dock at once.
                if (activity.dock) {
                    activity.showUnpinConfirm();
                    break;
                }
                activity.addToDock(activity.packageName);
                break;
        }
    }
}
