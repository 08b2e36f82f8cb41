/*
 * Runs one of three actions on the TV source settings page. Kind 0 flips the show-watch-tv
 * preference and rebuilds the rows. Kind 1 toggles HDMI-on-boot: turning it off applies at once,
 * while turning it on first goes through an HDMI test. Any other kind tests the selected HDMI
 * input, or starts a background lookup when none is selected. Errors from direct setting changes
 * appear through the page's error display.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

public final class SettingsTask implements Runnable {
    public final TvSourceSettingsPage settings;
    public final int kind;

    public SettingsTask(TvSourceSettingsPage settingsActivity, int i) {
        this.kind = i;
        this.settings = settingsActivity;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                TvSourceSettingsPage page = this.settings;
                try {
                    QuizSettingsStore lazySettings = page.prefsHolder;
                    // The stored value defaults to false, so the first toggle writes true.
                    boolean newValue = !((SharedPreferences) lazySettings.primary).getBoolean("show-watch-tv", false);
                    ((SharedPreferences) lazySettings.primary).edit().putBoolean("show-watch-tv", newValue).apply();
                    DiagnosticLog2.logInfo("desktop.setting", "show-watch-tv=" + newValue);
                    page.rebuildRows();
                    return;
                } catch (Exception exception) {
                    page.showError(exception.getMessage());
                    return;
                }
            case 1:
                TvSourceSettingsPage togglePage = this.settings;
                if (togglePage.sourceSelector.isHdmiBoot()) {
                    // Turning boot HDMI off also clears enableAfterTest.
                    togglePage.enableAfterTest = false;
                    try {
                        togglePage.sourceSelector.setBootHdmi(false);
                        togglePage.rebuildRows();
                        return;
                    } catch (Exception exception) {
                        togglePage.showError(exception.getMessage());
                        return;
                    }
                } else if (!togglePage.sourceSelector.isHdmiTested()) {
                    String target = togglePage.sourceSelector.getWatchHdmi();
                    togglePage.requestTest(target, new HdmiSaveAction(togglePage, true, target));
                    return;
                } else {
                    String target = togglePage.sourceSelector.getWatchHdmi();
                    togglePage.requestTest(target, new MultiCallback(togglePage, target, 3));
                    return;
                }
            default:
                TvSourceSettingsPage testPage = this.settings;
                if (testPage.sourceSelector.getWatchHdmi().isEmpty()) {
                    // testPending starts the background lookup only once, even when this runs
                    // repeatedly before it finishes.
                    if (!testPage.testPending) {
                        testPage.testPending = true;
                        Context applicationContext = testPage.getApplicationContext();
                        testPage.executor.schedule(new SettingsTask2(applicationContext, 7), new MultiCallback(testPage, applicationContext, 2));
                        return;
                    }
                    return;
                }
                String target = testPage.sourceSelector.getWatchHdmi();
                // With an input selected, the test saves through HdmiSaveAction with false.
                testPage.requestTest(target, new HdmiSaveAction(testPage, false, target));
                return;
        }
    }
}
