package app.edit;

import app.ui.ScreensaverSettings;
import app.ui.Transformer;

/**
 * Screensaver settings edit chosen by kind. Kind 29 is the "show clock" switch of the screensaver
 * page: it flips showTime and keeps every other setting.
 */
public final class Clock implements Transformer {
    public final int kind;

    public Clock(int kind) {
        this.kind = kind;
    }

    @Override
    public ScreensaverSettings transform(ScreensaverSettings settings) {
        switch (kind) {
            case 29:
            default:
                return settings.withShowTime(!settings.showTime);
        }
    }
}
