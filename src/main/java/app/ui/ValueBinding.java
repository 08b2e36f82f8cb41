package app.ui;

import java.io.IOException;

import app.dispatch.SwitchDispatcher;

/**
 * The desktop-backup sheet's callback for one backup operation; kind names the operation. As a
 * ResultListener it hands the finished operation's token and error text (empty on success) to the
 * sheet's result handling, which reads kind to tell the operations apart; kind 0 takes the record
 * list, 4 a record of the current desktop to export and 9 the id of a prepared export. As a
 * ContentLoader, kind 1 reads back the record the sheet has selected.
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
        switch (kind) {
            case 0:
                // The record list and automatic flag read for the list screen; a failed read keeps
                // the previous list and the store error is shown instead.
                if (!owner.canShowSheet()) return;
                if (value.isEmpty()) owner.backupIndex = (SettingsSnapshot) token;
                owner.rebuildSheet();
                return;
            case 4:
                // A record of the current desktop was built for export; its formats come next.
                if (!owner.canShowSheet()) return;
                owner.busy = false;
                if (!value.isEmpty()) {
                    owner.noticeText = value;
                    owner.rebuildSheet();
                    return;
                }
                owner.selectRecord((JsonEntry) token, true);
                return;
            case 9:
                // The selected record was kept as an export draft under its id.
                if (!owner.canShowSheet()) return;
                owner.busy = false;
                if (!value.isEmpty()) {
                    owner.noticeText = value;
                    owner.rebuildSheet();
                    return;
                }
                owner.pendingNote = (String) token;
                owner.navigate("formats", "backup-format-config");
                return;
            default:
                new SwitchDispatcher(owner, this, kind).onResult(token, value);
        }
    }

    @Override
    public Object load(BackupStore backup) throws IOException {
        switch (kind) {
            case 1:
                return backup.findRecord(owner.selectedId);
            default:
                throw new IllegalStateException("No load for backup operation " + kind);
        }
    }
}
