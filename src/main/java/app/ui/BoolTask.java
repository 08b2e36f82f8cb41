/*
 * Answers an availability check by asking the pairing server whether the stored token is valid for
 * the stored client timer. The kind fixed at construction only decides whether a passing check
 * also touches the client.
 */
package app.ui;

public final class BoolTask implements Condition2 {
    public final int kind;
    public final PairingServer2 server;
    public final String token;
    public final ElapsedTimer client;

    @Override
    public final boolean isAvailable() {
        switch (this.kind) {
            case 0:
                return this.server.isSessionValid(this.token, this.client);
            case 1:
                return this.server.isSessionValid(this.token, this.client);
            // Kind 2 touches the client only after the session check passes, so an invalid session
            // returns false without touching it. Kinds 0, 1, 3 and any other value just return the
            // check.
            case 2:
                PairingServer2 pairingServer2 = this.server;
                String str = this.token;
                ElapsedTimer pairedClient = this.client;
                if (!pairingServer2.isSessionValid(str, pairedClient)) {
                    return false;
                }
                pairingServer2.touchClient(pairedClient);
                return true;
            case 3:
                return this.server.isSessionValid(this.token, this.client);
            default:
                return this.server.isSessionValid(this.token, this.client);
        }
    }

    public BoolTask(PairingServer2 pairingServer2, String str, ElapsedTimer pairedClient, int i) {
        this.kind = i;
        this.server = pairingServer2;
        this.token = str;
        this.client = pairedClient;
    }
}
