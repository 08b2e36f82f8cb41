package app.ui;

/**
 * The default message sink of an OptionSelector: a save error is shown as a warning toast on the
 * hosting activity.
 */
public final class CanvasDelegate implements TextCallback2 {
    public final HostActivity activity;

    public CanvasDelegate(HostActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept3(String text) {
        Toaster.showWarning(activity, text);
    }
}
