/*
 * Posts one of two ChildQrCard actions by code: 0 refreshes the card and every other code shows
 * its phone list.
 */
package app.ui;

public final class DeferredAction3 implements Runnable {
    public final int action;
    public final ChildQrCard owner;

    public DeferredAction3(ChildQrCard childQrCard, int action) {
        this.action = action;
        this.owner = childQrCard;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.owner.refresh();
                return;
            default:
                this.owner.showPhoneList();
                return;
        }
    }
}
