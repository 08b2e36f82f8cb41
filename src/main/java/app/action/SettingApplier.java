/*
 * Callback that copies one value from a `SettingSource` onto a `PlayerControls` target when
 * applied, with `selector` choosing which setter runs and which source fields it reads. Fields are
 * read at the moment `accept2` runs, not when the applier is built.
 */
package app.action;

import app.core.ResultCallback;
import app.player.PlayerControls;

/**
 * Passes one value of a {@link SettingSource} to a {@link PlayerControls};
 * {@code selector} picks which value.
 */
public final class SettingApplier implements ResultCallback {
    /**
     * Values 0 through 8 each map to one setter; any other value, including a negative one, falls
     * through to `setSelection`.
     */
    public final int selector;
    public final SettingSource source;

    public SettingApplier(SettingSource source, int selector) {
        this.selector = selector;
        this.source = source;
    }

    @Override
    public final void accept2(Object lambda2) {
        PlayerControls controls = (PlayerControls) lambda2;
        switch (this.selector) {
            case 0:
                controls.setEnabled(this.source.enabled);
                return;
            case 1:
                // Labels and options are passed together with the source's shared `flag` field.
                controls.setLabel(this.source.text, this.source.flag);
                return;
            case 2:
                controls.setHint(this.source.text);
                return;
            case 3:
                controls.setOption(this.source.option, this.source.flag);
                return;
            case 4:
                controls.setCount(this.source.count);
                return;
            case 5:
                // Unlike the other cases, this one reads a computed value through `currentValue()`
                // instead of reading a field.
                controls.setValue(this.source.currentValue());
                return;
            case 6:
                controls.setLevel(this.source.level);
                return;
            case 7:
                controls.setModeLabel(this.source.mode);
                return;
            case 8:
                controls.setMode(this.source.mode);
                return;
            default:
                // Reads the `current` member of the source's `selection`.
                controls.setSelection(this.source.selection.current);
                return;
        }
    }
}
