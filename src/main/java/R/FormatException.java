/*
 * Checked exception that pairs a cause with a MediaFormat2. VideoSink.renderOutput declares it.
 */
package R;

import app.media.MediaFormat2;

public final class FormatException extends Exception {
	public final MediaFormat2 format;

	public FormatException(Exception cause, MediaFormat2 format) {
		super(cause);
		this.format = format;
	}
}
