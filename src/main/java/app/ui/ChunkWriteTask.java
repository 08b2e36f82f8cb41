/*
 * Writes a slider's chosen index into the desktop preferences as an I/O task.
 */
package app.ui;

import java.io.IOException;

public final class ChunkWriteTask implements IoTask2 {
    public final SliderControl state;
    public final int index;
    public final int size;

    public ChunkWriteTask(SliderControl state, int index, int size) {
        this.state = state;
        this.index = index;
        this.size = size;
    }

    @Override
    public final void execute() throws IOException {
        SliderControl state = this.state;
        String key = state.key;
        DesktopSettings host = state.desktop;
        // A custom source stores only the index under the key. Otherwise the wallpaper effect also
        // takes the second-screen flag and the size.
        if (state.usesCustomSource) {
            host.prefs.setAppearance(this.index, key);
        } else {
            host.prefs.setWallpaperEffect(state.secondScreen, key, this.index, this.size);
        }
    }
}
