/*
 * Runs one settings-page action, chosen by kind. Kind 0 toggles key sounds in the
 * "desktop-settings" preferences and updates the toggle. Kind 6 opens the Wi-Fi settings or shows
 * an error, and kind 8 refreshes the memo row with its unfinished count. Most other kinds open a
 * help entry or a page on the activity, and any kind not listed, including negative ones, opens
 * the "update" help entry.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import home.quiet.tv.AppManagementActivity;

public final class MenuActionTask implements Runnable {
    /**
     * The only kind with a name; the others are plain numbers in the switch.
     */
    static final int TOGGLE_SOUNDS = 0;

    public final SettingsPage owner;
    public final int kind;

    public MenuActionTask(SettingsPage owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case TOGGLE_SOUNDS: {
                SettingsPage ctrl = owner;
                SharedPreferences settings =
                        ctrl.getSharedPreferences("desktop-settings", Context.MODE_PRIVATE);
                ctrl.getSharedPreferences("dock", Context.MODE_PRIVATE);
                // show-date is seeded from show-time, which defaults to true, only when it is
                // absent; for example, show-time false with no show-date writes show-date false.
                if (!settings.contains("show-date")) {
                    settings.edit()
                            .putBoolean("show-date",
                                    settings.getBoolean("show-time", true))
                            .apply();
                }
                boolean before = settings.getBoolean("key-sounds", false);
                boolean nextValue = !before;
                // The write holds QuizSettingsStore.writeLock, so it is serialized with other code
                // that takes the same lock.
                synchronized (QuizSettingsStore.writeLock) {
                    settings.edit().putBoolean("key-sounds", nextValue).apply();
                }
                // The sound is stopped only when key sounds were on and are now being turned off.
                if (before) SoundEffects.stopSound();
                // Read back from the preferences rather than taken from nextValue; apply() updates
                // the in-memory value at once, so this sees the new state.
                boolean after = settings.getBoolean("key-sounds", false);
                ctrl.soundToggle.updateState(after);
                return;
            }
            case 1:
                owner.activity.showHelpEntry("help");
                return;
            case 2:
                owner.activity.showHelpEntry("logs");
                return;
            case 3:
                owner.activity.showHelpEntry("community");
                return;
            case 4:
                owner.activity.showHelpEntry("about");
                return;
            case 5:
                owner.activity.showPage(7);
                return;
            case 6:
                AppManagementPanel panel = owner;
                // openAction returning false means no settings entry could be opened, and an error
                // is shown instead.
                if (!new SettingsRouter2(panel.activity).openAction("android.settings.WIFI_SETTINGS")) {
                    panel.showError("当前电视没有可用的网络设置入口");
                }
                return;
            case 7:
                owner.activity.showPage(6);
                return;
            case 8: {
                SettingsPage ctrl = owner;
                AppManagementActivity host = ctrl.activity;
                SettingsRow row;
                row = ctrl.memosRow;
                String value;
                // A negative count means the read failed and shows the failure text; otherwise,
                // for example, 3 shows "3 unfinished" in English.
                if (ctrl.memos.countUnfinished() < 0) {
                    value = host.useChineseText ? "读取失败" : "Unavailable";
                } else {
                    value = ctrl.memos.countUnfinished() + (host.useChineseText ? " 条未完成" : " unfinished");
                }
                row.setValueText(value);
                return;
            }
            case 9:
                owner.activity.showPage(9);
                return;
            default:
                owner.activity.showHelpEntry("update");
                return;
        }
    }
}
