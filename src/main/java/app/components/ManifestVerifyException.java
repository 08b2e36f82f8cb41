/*
 * IOException marking a manifest that failed verification, keeping its cause.
 */
package app.components;

import java.io.IOException;

public final class ManifestVerifyException extends IOException {
	public ManifestVerifyException(String message, Throwable cause) {
		super(message, cause);
	}
}
