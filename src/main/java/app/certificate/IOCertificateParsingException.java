/*
 * CertificateParsingException whose cause is the IOException assigned to the public field after
 * construction. getCause returns null until that field is set.
 */
package app.certificate;

import java.io.IOException;
import java.security.cert.CertificateParsingException;

public final class IOCertificateParsingException extends CertificateParsingException {

  public IOException ioException;

  public IOCertificateParsingException(String message) {
    super(message);
  }

  @Override
  public Throwable getCause() {
    return ioException;
  }

}
