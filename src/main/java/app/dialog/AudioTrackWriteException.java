/*
 * Checked exception for a failed AudioTrack write. It keeps the error code, the format being
 * written and whether the failure is recoverable, and builds its message with TagKeys.concat from
 * a fixed prefix and the code.
 */
package app.dialog;

import app.media.MediaFormat2;
import app.ui.TagKeys;

public final class AudioTrackWriteException extends Exception {
    public final boolean recoverable;
    public final int errorCode;
    public final MediaFormat2 format;

    public AudioTrackWriteException(int err, MediaFormat2 format, boolean recoverable) {
        super(TagKeys.concat("AudioTrack write failed: ", err));
        this.recoverable = recoverable;
        this.errorCode = err;
        this.format = format;
    }
}
