/*
 * Checked exception for an audio configuration failure, keeping the MediaFormat2 involved, built
 * from either a TrackConfigError cause or a plain message.
 */
package app.dialog;

import app.audio.TrackConfigError;
import app.media.MediaFormat2;

public final class AudioConfigException extends Exception {
    public final MediaFormat2 format;

    public AudioConfigException(TrackConfigError trackException, MediaFormat2 format) {
        super(trackException);
        this.format = format;
    }

    public AudioConfigException(String str, MediaFormat2 format) {
        super(str);
        this.format = format;
    }
}
