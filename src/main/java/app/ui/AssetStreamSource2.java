/*
 * Opens a named file from the host session's activity assets by prefixing the app-cover-upload/
 * folder, so callers pass only the bare file name.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;

public final class AssetStreamSource2 implements AssetOpener {
    public final int kind;
    public final AvatarUploadSession host;

    public AssetStreamSource2(final AvatarUploadSession host, final int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final InputStream openStream(String fileName) throws IOException {
        return host.activity.getAssets().open("app-cover-upload/".concat(fileName));
    }
}
