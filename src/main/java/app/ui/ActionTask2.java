package app.ui;

/**
 * The buttons of the child page's "connected phones" sheet, by kind: 2 ends the phone web
 * session when one is connected and otherwise reconnects it; 3 drops every phone pairing. Both
 * close the sheet and let the QR card show the new state.
 */
public final class ActionTask2 implements Runnable {
    public final ChildQrCard card;
    public final SheetDialog sheet;
    public final int kind;

    public ActionTask2(ChildQrCard card, SheetDialog sheet, int kind) {
        this.card = card;
        this.sheet = sheet;
        this.kind = kind;
    }

    @Override
    public void run() {
        PairingManager pairing = card.cm;
        switch (kind) {
            case 2:
                if ("connected".equals(pairing.getState())) {
                    pairing.resumeConnection();
                } else {
                    pairing.startConnecting();
                }
                break;
            default:
                pairing.resetConnection();
                Toaster.showSuccess(card.activity, "已解除全部网页配对");
                break;
        }
        sheet.dialog.dismiss();
        card.lastUrl = "";
        card.refresh();
    }
}
