/*
 * Callable that runs one step of an app uninstall flow and returns a Boolean. The first
 * constructor takes kind 0 or 1 and confirms the uninstall with AppListService; kind 0 then opens
 * the system uninstall screen and throws if it cannot. The second constructor always uses kind 2.
 * That kind asks for parent verification before an uninstall and returns whether the panel is
 * attached.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class CallableTask implements Callable {
    /**
     * These are untyped slots whose meaning depends on kind. With the first constructor, type
     * holds the package name and name holds the label.
     */
    public final Object target, type, callback;
    public final String name;
    public final int kind;
    public CallableTask(AppListService service, String name, String typeName,
                 PhoneTask task, int option) {
        kind = option;
        target = service;
        this.name = name;
        type = typeName;
        callback = task;
    }

    public CallableTask(AppsPanel panel, AppAction action, AppEntry2 info,
                 String packageName) {
        kind = 2;
        target = panel;
        type = action;
        callback = info;
        name = packageName;
    }

    @Override public final Object call() throws IOException {
        return switch (kind) {
            case 0 -> { AppListService s = (AppListService) target;
            String label = name;
            String packageName = (String) type;
            PhoneTask task = (PhoneTask) callback;
            s.confirmUninstall(label, packageName, new ExportCallback(task, 0));
            // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from s.context, which
            // need not be an Activity.
            Intent intent = new Intent(Intent.ACTION_DELETE,
                    Uri.parse("package:" + packageName)).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!QuietTvUtils.launchExternal(s.context,
                    "phone.app.uninstall", intent)) throw new RetryableIOException(
                    "电视系统卸载入口不可用", false);
            yield true; }
            case 1 -> { AppListService s = (AppListService) target;
            String label = name;
            String packageName = (String) type;
            PhoneTask task = (PhoneTask) callback;
            s.confirmUninstall(label, packageName, new ExportCallback(task, 0));
            yield task.canContinue(); }
            default -> { AppsPanel p = (AppsPanel) target;
            AppAction action = (AppAction) type;
            AppEntry2 info = (AppEntry2) callback;
            String label = name;
            if (action == AppAction.UNINSTALL) new ChildModeStore(
                    p, 1).requireParentVerification(info.packageName, label);
            yield p.attached; }
        };
    }
}
