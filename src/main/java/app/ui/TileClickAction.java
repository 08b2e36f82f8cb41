package app.ui;

import android.view.View;

/**
 * Click on a tile of the quick-controls grid. Kind 8 (the only one) hands the tile's key to the
 * panel's callbacks, which adjust in place or close the panel and run the key's action; while the
 * panel is released or its key is blocked by a pending change, the click does nothing.
 */
public final class TileClickAction implements View.OnClickListener {
    public final QuickPanelView panel;
    public final String key;
    public final int kind;

    public TileClickAction(QuickPanelView panel, String key, int kind) {
        this.panel = panel;
        this.key = key;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            default:
                if (panel.released || panel.blockedKeys.containsKey(key)) return;
                SoundEffects.playSound(1);
                panel.callbacks.accept(key);
                return;
        }
    }
}
