/*
 * Passes a failed input launch to the controller's applyInputResult, casting the session to
 * TvInputLauncher; every kind takes this same path.
 */
package app.ui;

public final class CallbackForwarder implements ErrorCallback {
    public final int kind;
    public final InputSwitchController owner;

    public CallbackForwarder(InputSwitchController owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override public void onFailure(Object session, Exception error) {
        switch (kind) {
        case 0: owner.applyInputResult((TvInputLauncher) session, error); break;
        default: owner.applyInputResult((TvInputLauncher) session, error); break;
        }
    }
}
