/*
 * Checked exception for a failed AudioTrack setup. It keeps the error code and a recoverable flag,
 * and its message lists the code, the four config values and the format.
 */
package app.dialog;

import app.media.MediaFormat2;

public final class AudioTrackInitException extends Exception {
    public final int errorCode;
    public final boolean recoverable;

    public AudioTrackInitException(int errorCode, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSize, MediaFormat2 format, boolean recoverable, RuntimeException cause) {
        // For example, code -2 with config 48000, 12, 2, 7680 gives "AudioTrack init failed -2
        // Config(48000, 12, 2, 7680) ", followed by the format and " (recoverable)" when the flag
        // is set.
        super(new StringBuilder("AudioTrack init failed ").append(errorCode).append(" Config(").append(sampleRateInHz).append(", ").append(channelConfig).append(", ").append(audioFormat).append(", ").append(bufferSize).append(") ").append(format).append(recoverable ? " (recoverable)" : "").toString(), cause);
        this.errorCode = errorCode;
        this.recoverable = recoverable;
    }
}
