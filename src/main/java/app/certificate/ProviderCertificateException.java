/*
 * CertificateException whose cause is the NoSuchProviderException assigned to the public field
 * after construction. getCause returns null until that field is set.
 */
package app.certificate;

import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

public final class ProviderCertificateException extends CertificateException {

  public NoSuchProviderException providerException;

  public ProviderCertificateException(String message) {
    super(message);
  }

  @Override
  public Throwable getCause() {
    return providerException;
  }

}
