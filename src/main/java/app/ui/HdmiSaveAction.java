/*
 * ConfigEditor whose edit step either confirms a tested HDMI input or saves one for testing,
 * chosen by which constructor built it. Kind 0 checks the key, confirms the test input, optionally
 * marks it as the boot input and rebuilds the page rows, showing any exception message on the
 * page. Kind 1 records whether to enable after the test, sets the test input if none has been
 * tested, and requests the home screen. It then either schedules an asynchronous check on the page
 * executor with a PairingCallback or reports the isSupported result at once.
 */
package app.ui;

import android.content.Context;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.HomeGuardService;

import java.io.IOException;

public final class HdmiSaveAction implements ConfigEditor {
    public final int kind;
    public final TvSourceSettingsPage owner;
    public final String key;
    public final boolean enabled;

    /**
     * Only the argument order selects the kind: key first gives kind 0, and enabled first gives
     * kind 1.
     */
    public HdmiSaveAction(TvSourceSettingsPage owner, String key, boolean enabled) {
        this.kind = 0;
        this.owner = owner;
        this.key = key;
        this.enabled = enabled;
    }

    public HdmiSaveAction(TvSourceSettingsPage owner, boolean enabled, String key) {
        this.kind = 1;
        this.owner = owner;
        this.enabled = enabled;
        this.key = key;
    }

    @Override
    public final void edit(DeviceProfile profile) throws IOException {
        switch (this.kind) {
            case 0: {
                TvSourceSettingsPage page = this.owner;
                if (!page.validateTarget(this.key)) {
                    return;
                }

                try {
                    page.sourceSelector.confirmTestHdmi(true);
                    if (this.enabled) {
                        page.sourceSelector.setBootHdmi(true);
                    }

                    page.enableAfterTest = false;
                    page.rebuildRows();
                } catch (Exception e) {
                    page.showError(e.getMessage());
                }

                return;
            }
            default: {
                TvSourceSettingsPage page = this.owner;
                AppManagementActivity activity = page.activity;
                page.enableAfterTest = this.enabled;
                // An input that was already tested keeps its earlier test target, and this key is
                // ignored for it.
                if (!page.sourceSelector.isHdmiTested()) {
                    page.sourceSelector.setTestHdmi(this.key);
                }

                HomeGuardService.requestHome(activity, "saved_hdmi");
                if (profile.isAvailable()) {
                    page.testPending = true;
                    HomeGuardService.noteSavedInput(activity, false);
                    Context appContext = page.getApplicationContext();
                    page.executor.schedule(new ContextTask(profile, appContext, 3), new PairingCallback(page, 1));
                } else {
                    page.onSourceOpenResult(profile.isSupported(activity));
                }
            }
        }
    }
}
