package app.support;

import app.ui.ProgressListener;

/**
 * Progress receiver without a target, picked by kind. Kind 21 takes the progress of the APK copy
 * that the file tools make before an install; that copy shows only its busy state, so the amounts
 * are not kept.
 */
public final class Clock implements ProgressListener {
    public final int kind;

    public Clock(int kind) {
        this.kind = kind;
    }

    @Override
    public void onProgress(long current, long total) {
        switch (kind) {
            case 21:
                return;
            default:
                throw new IllegalStateException("No progress receiver for kind " + kind);
        }
    }
}
