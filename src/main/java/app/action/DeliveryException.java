package app.action;

/** Thrown by a message receiver when it cannot handle a delivered message. */
public final class DeliveryException extends Exception {
    public DeliveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
