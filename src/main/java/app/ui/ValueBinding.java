package app.ui;

import java.io.IOException;

import app.dispatch.SwitchDispatcher;

/**
 * The desktop-backup sheet's callback for one backup operation; kind names the operation. As a
 * ResultListener it hands the finished operation's token and error text (empty on success) to the
 * sheet's result handling, which reads kind to tell the operations apart. As a ContentLoader, kind
 * 1 reads back the record the sheet has selected.
 */
public final class ValueBinding implements ResultListener, ContentLoader {
    public final DesktopBackupSheet owner;
    public final int kind;

    public ValueBinding(DesktopBackupSheet owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onResult(Object token, String value) {
        new SwitchDispatcher(owner, this, kind).onResult(token, value);
    }

    @Override
    public Object load(BackupStore backup) throws IOException {
        switch (kind) {
            case 1:
                return backup.restore(owner.selectedId);
            default:
                throw new IllegalStateException("No load for backup operation " + kind);
        }
    }
}
