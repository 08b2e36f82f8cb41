/*
 * Runnable whose step is picked by the kind code fixed at construction: kind 0 reads
 * BluetoothLogCapture.captureFuture into a local, and any other kind returns at once.
 */
package app.ui;

import java.util.concurrent.Future;

public final class FutureReleaser implements Runnable {
    public final int kind;

    public FutureReleaser(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // reads the shared capture future without acting on it
                Future pending = BluetoothLogCapture.captureFuture;
                break;
            }
            default: break;
        }
    }

    private void cleanup() {
    }
}
