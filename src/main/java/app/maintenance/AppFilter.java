package app.maintenance;

import app.ui.ConfigEditor;
import app.ui.DeviceProfile;
import app.ui.ErrorCallback;
import app.ui.TvSourceSettingsPage;

import java.io.IOException;

/**
 * Result step of TvSourceSettingsPage.requestTest; kind 11 receives the profile that the tested
 * input resolved to. A profile that no longer resolves or is no longer enabled asks the user to
 * pair again; otherwise the editor acts on it (open it for the test, or save the result).
 */
public final class AppFilter implements ErrorCallback {
    public final int kind;
    public final TvSourceSettingsPage page;
    public final String inputRef;
    public final ConfigEditor editor;

    public AppFilter(TvSourceSettingsPage page, String inputRef, ConfigEditor editor, int kind) {
        this.kind = kind;
        this.page = page;
        this.inputRef = inputRef;
        this.editor = editor;
    }

    @Override
    public void onFailure(Object result, Exception error) {
        switch (kind) {
            default: {
                TvSourceSettingsPage owner = page;
                // The flag is cleared even when the page is no longer active.
                owner.testPending = false;
                if (!owner.active) {
                    return;
                }
                if (error != null || !(result instanceof DeviceProfile) || !((DeviceProfile) result).isEnabled(owner.activity)) {
                    owner.showError("入口已变化，请重新配对");
                    return;
                }
                try {
                    editor.edit((DeviceProfile) result);
                } catch (IOException e) {
                    owner.showError(e.getMessage());
                }
            }
        }
    }
}
