/*
 * Pairs a text with a long time value, both fixed at construction.
 */
package app.ui;

public final class StampedText {
	public final long time;

	public final String text;

	public StampedText(String text, long time) {
		this.time = time;
		this.text = text;
	}
}
