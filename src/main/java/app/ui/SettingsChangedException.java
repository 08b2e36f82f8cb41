package app.ui;

import java.io.IOException;

/** Thrown when the TV settings changed after they were read. */
public final class SettingsChangedException extends IOException {

    /**
     * Being an IOException, it is reported by the same paths as other I/O failures.
     */
    public SettingsChangedException() {
        super("电视设置已变化，请重新读取后再保存");
    }
}
