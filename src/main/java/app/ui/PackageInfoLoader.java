/*
 * Defers one of two TvInputLauncher queries on a given context as a ThrowingSupplier. Kind 0
 * returns isSupported's result and any other kind returns resolveChannel's. get declares
 * NameNotFoundException, so callers must handle it.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PackageInfoLoader implements ThrowingSupplier {
    public final Context context;

    public final int kind;

    public final TvInputLauncher source;

    public PackageInfoLoader(TvInputLauncher source, Context context, int kind) {
        this.kind = kind;
        this.source = source;
        this.context = context;
    }

    @Override
    public final Object get() throws PackageManager.NameNotFoundException {
        switch (this.kind) {
            case 0:
                return this.source.isSupported(this.context);
            default:
                return this.source.resolveChannel(this.context);
        }
    }
}
