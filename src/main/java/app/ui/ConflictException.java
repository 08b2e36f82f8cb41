package app.ui;

import java.io.IOException;

/**
 * Thrown as an IOException on an edit conflict. The message tells the user that unsubmitted text
 * is kept.
 */
public final class ConflictException extends IOException {
    public ConflictException() {
        super("记事已在其他位置修改，请返回列表核对；本次未提交文字仍保留");
    }

    /** A conflict of another store, with that store's own message. */
    public ConflictException(String message) {
        super(message);
    }
}
