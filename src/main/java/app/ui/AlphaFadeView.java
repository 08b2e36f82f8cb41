/*
 * Button that, when owner reports the TV layout, resets alpha to full opacity after every
 * setEnabled call, so disabling leaves it undimmed.
 */
package app.ui;

public final class AlphaFadeView extends SilentButton {
    public final HostActivity owner;

    public AlphaFadeView(HostActivity manager, HostActivity ctx) {
        super(ctx);
        this.owner = manager;
    }

    @Override
    public final void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (owner.isTvLayout()) {
            setAlpha(1.0f);
        }
    }
}
