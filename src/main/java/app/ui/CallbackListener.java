package app.ui;

import java.io.IOException;

/**
 * Completion of SourceSheet.runSourceTask. Kind 10 receives the profile that the saved input
 * resolved to; when the saved input is still the expected one and resolves, it becomes the
 * sheet's pending profile and the step runs, otherwise the sheet asks to pair again.
 */
public final class CallbackListener implements ErrorCallback {
    public final int kind;
    public final SourceSheet owner;
    public final String expected;
    public final IoRunnable step;

    public CallbackListener(SourceSheet owner, String expected, IoRunnable step, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.expected = expected;
        this.step = step;
    }

    @Override
    public void onFailure(Object result, Exception error) {
        switch (kind) {
            default: {
                SourceSheet sheet = owner;
                sheet.busy = false;
                if (!sheet.isShowing() || !sheet.attached) {
                    return;
                }
                if (error != null || !(result instanceof DeviceProfile)
                        || !expected.equals(sheet.prefs.getWatchHdmi())) {
                    sheet.showError("入口已变化，请重新配对");
                    return;
                }
                sheet.pendingProfile = (DeviceProfile) result;
                try {
                    step.run();
                } catch (IOException e) {
                    sheet.showError(e.getMessage());
                }
            }
        }
    }
}
