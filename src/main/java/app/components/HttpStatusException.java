/*
 * IOException whose message carries an HTTP status, such as "HTTP 404".
 */
package app.components;

import java.io.IOException;

public final class HttpStatusException extends IOException {
	public HttpStatusException(int code) {
		super("HTTP " + code);
	}
}
