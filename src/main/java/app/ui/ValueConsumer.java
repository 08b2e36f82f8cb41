/*
 * A callback that takes one value of any type. With a single abstract method, it can be the target
 * of a lambda.
 */
package app.ui;

public interface ValueConsumer {
    void accept(Object value);
}
