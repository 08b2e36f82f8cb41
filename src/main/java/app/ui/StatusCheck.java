package app.ui;

import java.util.concurrent.Callable;

/**
 * The authorizer of a desktop-switch run, asked before each shell step; {@code kind} 0 is a
 * read-only status query, which is never cancelled.
 */
public final class StatusCheck implements Callable<Boolean> {
    public final int kind;

    public StatusCheck(int kind) {
        this.kind = kind;
    }

    @Override
    public Boolean call() {
        switch (kind) {
            default:
                return Boolean.TRUE;
        }
    }
}
