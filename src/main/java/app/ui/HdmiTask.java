package app.ui;

// Kind 0 navigates after an HDMI observation; any other kind validates the entered
// HDMI number (1-32) and applies it.
public final class HdmiTask implements Runnable {
    public final int kind;
    public final SourceSheet target;
    public final boolean flag;

    public HdmiTask(SourceSheet target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // flag means the observation succeeded; on failure the page and reason depend on
                // whether calibration is in progress.
                boolean success = flag;
                target.navigate(success ? "observed" : target.calibrating
                        ? "more" : "confirm", success ? "source-observed-hdmi" : target.calibrating
                        ? "source-calibration" : "source-calibrate");
                break;
            }
            default: {
                int number;
                try {
                    // Surrounding whitespace is ignored; out-of-range numbers reuse the
                    // parse-error path so both show the same message.
                    number = Integer.parseInt(target.port.trim());
                    if (number < 1 || number > 32) {
                        throw new NumberFormatException();
                    }
                } catch (NumberFormatException invalid) {
                    target.showError("\u8bf7\u8f93\u5165 1\u201332 \u7684\u5b9e\u9645 HDMI \u7f16\u53f7");
                    return;
                }
                try {
                    // With flag set the number is applied as an hdmi input and no label is saved;
                    // otherwise the error is cleared and the port is tested again under a label such as
                    // "HDMI 3".
                    if (flag) {
                        target.commitPort(number, "hdmi", true);
                        return;
                    }
                    target.error = "";
                    target.startTest("HDMI " + number);
                } catch (NumberFormatException invalid) {
                    target.showError("\u8bf7\u8f93\u5165 1\u201332 \u7684\u5b9e\u9645 HDMI \u7f16\u53f7");
                }
            }
        }
    }
}
