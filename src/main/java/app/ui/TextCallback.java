/*
 * Single-method callback that receives one string value.
 */
package app.ui;

public interface TextCallback {
    void accept(String code);
}
