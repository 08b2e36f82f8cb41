/*
 * Callback that receives an object and the exception from a failed operation.
 */
package app.ui;

public interface ErrorCallback {
    void onFailure(Object obj, Exception exc);
}
