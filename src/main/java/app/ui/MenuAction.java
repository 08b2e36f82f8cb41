/*
 * Runs one LicensePage menu action chosen by an integer. 0 refocuses the activity's selected
 * button, 1 shows the license and 2 opens a web page. 3 asks for the parental PIN, and any other
 * value shows the stored recovery text.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

public final class MenuAction implements Runnable {
    public final int action;
    public final LicensePage host;

    public MenuAction(LicensePage host, int actionId) {
        action = actionId;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                host.activity.getSelectedButton().requestFocus();
                return;
            case 1:
                host.showLicense();
                return;
            case 2:
                LicensePage activity = host;
                try {
                    Intent intent = new Intent("android.intent.action.VIEW",
                            Uri.parse("https://code.example/tv-project"));
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toaster.forActivity(activity.activity).enqueue("当前电视没有可用的浏览器", 2);
                }
                return;
            case 3:
                LicensePage activity2 = host;
                // An empty stored credential means no parental password is set, so a toast is
                // shown instead of the PIN dialog. Otherwise the dialog receives a MenuAction with
                // id 4, which runs the default branch.
                if (activity2.getApplicationContext().getSharedPreferences("child-mode", 0)
                        .getString("credential", "").isEmpty()) {
                    activity2.showToast("请先在儿童模式设置家长密码");
                } else {
                    DialogRegistry.showPinDialog(activity2.activity, new MenuAction(activity2, 4), false, null);
                }
                return;
            default:
                LicensePage activity3 = host;
                // Leaves the views alone once the page is inactive or its activity is finishing;
                // an empty recovery value shows a not-set message instead.
                if (activity3.active && !activity3.activity.isFinishing()) {
                    VersionIndicator f = activity3.settingsView;
                    String recovery = f.getContext().getApplicationContext()
                            .getSharedPreferences("child-mode", 0).getString("recovery", "");
                    TextView recoveryValue = f.recoveryValue;
                    recoveryValue.setText(recovery.isEmpty() ? "尚未设置家长密码" : recovery);
                    recoveryValue.setVisibility(0);
                }
        }
    }
}
