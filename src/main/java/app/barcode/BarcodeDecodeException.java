/*
 * Checked exception with an optional detail message and no attached cause.
 */
package app.barcode;

public final class BarcodeDecodeException extends Exception {

  public BarcodeDecodeException() {}

  public BarcodeDecodeException(String message) {
    super(message);
  }

}
