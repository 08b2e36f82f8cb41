/*
 * Bundles an open HTTP connection with its body stream and status code. Closing it releases both
 * together, as fetchManifest does through try-with-resources.
 */
package app.components;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class HttpResponse implements Closeable {
	/** Kind of response; every kind is closed the same way. */
	public final int variant;
	public final HttpURLConnection connection;
	public final InputStream body;
	public final int statusCode;

	public HttpResponse(HttpURLConnection connection, InputStream body, int statusCode, int variant) {
		this.variant = variant;
		this.connection = connection;
		this.body = body;
		this.statusCode = statusCode;
	}

	@Override
	public final void close() throws IOException {
		try {
			body.close();
		} finally {
			connection.disconnect();
		}
	}
}
