/*
 * Forwards list events to a BatchModePanel. A selected index chooses the package whose icons are
 * shown, and a change notice is handed to the main thread.
 */
package app.ui;

public final class ListSelectionBridge implements IndexListener, ValueListener {
    public final BatchModePanel owner;

    public ListSelectionBridge(final BatchModePanel owner) {
        this.owner = owner;
    }

    @Override
    public void onSelect(int index) {
        BatchModePanel owner = this.owner;
        owner.selectedPackage = ((AppEntry) owner.installedApps.get(index)).packageName;
        // The new package starts at the top, so the scroll state is reset before labels and icons
        // reload.
        owner.scrollPosition = 0;
        owner.refreshLabels();
        owner.reloadIcons();
        owner.iconGrid.scrollToPosition(0);
        owner.updateButtonStates();
    }

    @Override
    public void notifyChange(final String key, final boolean flag) {
        BatchModePanel owner = this.owner;
        // LoadTask2 mode 7 carries the key and flag onto the main thread.
        owner.runOnMain(new LoadTask2(owner, key, flag, 7));
    }
}
