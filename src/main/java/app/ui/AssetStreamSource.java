/*
 * Opens a named asset under the wallpaper-upload/ folder through the assets of the given
 * MediaImportDialog's activity.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;

public final class AssetStreamSource implements AssetOpener {
    public final int kind;
    public final MediaImportDialog host;

    @Override
    public final InputStream openStream(String str) throws IOException {
        // Both kind values open the same path. A missing asset surfaces as the IOException thrown
        // by AssetManager.open.
        switch (this.kind) {
            case 0:
                MediaImportDialog fileBrowserController = this.host;
                return fileBrowserController.activity.getAssets().open("wallpaper-upload/".concat(str));
            default:
                MediaImportDialog fileBrowserController2 = this.host;
                return fileBrowserController2.activity.getAssets().open("wallpaper-upload/".concat(str));
        }
    }

    public AssetStreamSource(MediaImportDialog host, int kind) {
        this.kind = kind;
        this.host = host;
    }
}
