package app.action;

/**
 * Delivers a ControllerHolder message to its receiver on the calling thread (TaskRunner kind 4).
 * A cancelled message is skipped; otherwise it counts as delivered once the receiver returns or
 * throws.
 */
public final class RefreshRunnable {
    private RefreshRunnable() {
    }

    public static void deliverMessage(ControllerHolder message) throws DeliveryException {
        if (message.canceled) {
            message.markDelivered();
            return;
        }
        try {
            message.receiver.handleMessage(message.type, message.payload);
        } finally {
            message.markDelivered();
        }
    }
}
