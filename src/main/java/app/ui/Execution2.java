package app.ui;

/**
 * Told the outcome of one backup export: the record written, and a notice (empty on success).
 */
public interface Execution2 {
    void onResult(Object entry, String notice);
}
