package app.func;

import android.os.Bundle;

/**
 * A media3 function object under the app's name; kind 11 turns one subtitle cue into the Bundle
 * that subtitle samples carry (its text under "0").
 */
public final class BundleMapper implements app.function.Mapper {
    public final int kind;

    public BundleMapper(int kind) {
        this.kind = kind;
    }

    @Override public Object apply(Object cue) {
        Bundle bundle = new Bundle();
        if (cue instanceof Bundle) bundle.putAll((Bundle) cue);
        else bundle.putCharSequence("0", String.valueOf(cue));
        return bundle;
    }
}
