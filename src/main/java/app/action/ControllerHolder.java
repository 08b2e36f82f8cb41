package app.action;

/**
 * A message for a player-side receiver that is handed over on another thread (TaskRunner kind 4):
 * the receiver, the message type and its payload, plus the cancelled and delivered marks that
 * RefreshRunnable reads and sets.
 */
public final class ControllerHolder {
    /** Takes the message when it is delivered. */
    public interface Receiver {
        void handleMessage(int type, Object payload) throws DeliveryException;
    }

    public final Receiver receiver;
    public final int type;
    public final Object payload;
    public volatile boolean canceled;
    public boolean delivered;

    public ControllerHolder(Receiver receiver, int type, Object payload) {
        this.receiver = receiver;
        this.type = type;
        this.payload = payload;
    }

    /** Marks the message delivered and wakes a sender that waits for it. */
    public synchronized void markDelivered() {
        delivered = true;
        notifyAll();
    }

}
