/*
 * Revokes a phone's binding from a ChildQrCard dialog. Any kind other than 0 posts a kind-0 copy
 * through owner.owner. Kind 0 removes the binding for deviceId, dismisses the dialog, shows the
 * phone list again and toasts success. On IOException it shows the message as a warning and leaves
 * the dialog open.
 */
package app.ui;

import java.io.IOException;

public final class RevokeAuthorizationTask implements Runnable {
    public final int kind;
    public final ChildQrCard owner;
    public final ChildBridgeServer store;
    public final String deviceId;
    public final SheetDialog dialog;

    public RevokeAuthorizationTask(ChildQrCard owner, ChildBridgeServer store,
        String deviceId, SheetDialog dialog, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.store = store;
        this.deviceId = deviceId;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
        ChildBridgeServer store = this.store;
        String deviceId = this.deviceId;
        SheetDialog dialog = this.dialog;
        ChildQrCard owner = this.owner;
        HostActivity activity = owner.activity;
        try {
            // removeBinding runs first, so if it throws, the dismissal, list refresh and success
            // toast are all skipped.
            store.removeBinding(deviceId);
            dialog.dialog.dismiss();
            owner.showPhoneList();
            Toaster.showSuccess(activity, "已撤销此手机的连接授权");
        } catch (IOException e) {
            Toaster.showWarning(activity, e.getMessage());
        }
            break;
        default:
        ChildQrCard owner2 = this.owner;
        // The copy carries the same store, device id and dialog, so the revoke runs later from
        // owner.owner's queue with unchanged inputs.
        owner2.owner.post(new RevokeAuthorizationTask(owner2, this.store,
            this.deviceId, this.dialog, 0));
        }
    }
}
