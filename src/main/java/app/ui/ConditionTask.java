/*
 * Single-method check that reports a yes-or-no condition.
 */
package app.ui;

public interface ConditionTask {
    boolean check();
}
