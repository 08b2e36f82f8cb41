/*
 * Opens a cover asset by prefixing the requested path with the app-cover-upload folder and reading
 * it through the owner's context assets.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;

public final class AssetCoverOpener implements AssetOpener {

    public final int mode;
    public final CoverSheetController owner;

    public AssetCoverOpener(CoverSheetController owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public InputStream openStream(String assetPath) throws IOException {
        // Both branches open the same prefixed path, so the mode value does not change the stream
        // returned.
        switch (mode) {
            case 0:
                return owner.context.getAssets().open("app-cover-upload/".concat(assetPath));
            default:
                return owner.context.getAssets().open("app-cover-upload/".concat(assetPath));
        }
    }

}
