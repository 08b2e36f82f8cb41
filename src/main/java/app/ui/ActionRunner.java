/*
 * Runs one of several actions on a QuickControlsPage, chosen by the kind value fixed at
 * construction. This lets a single Runnable class act as the callback for saving the order,
 * applying, discarding or confirming pending changes, starting a library edit, restoring the
 * scroll position, restoring default shortcuts, or refreshing.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

public final class ActionRunner implements Runnable {
    public final int kind;
    public final QuickControlsPage page;

    public ActionRunner(QuickControlsPage page, int kind) {
        this.kind = kind;
        this.page = page;
    }

    @Override
    public final void run() {
        QuickControlsPage target;
        List items;
        switch (this.kind) {
            case 0:
                target = this.page;
                // The confirmed flag covers only the save itself. The finally block clears it even if
                // saveList throws.
                target.confirmed = true;

                try {
                    // saveList receives a new list holding the current order, not the live order
                    // list itself.
                    items = new ArrayList(target.order);
                    target.saveList(target.defaultFocusKey(), "\u4fdd\u7559\u5185\u5bb9\u5df2\u4fdd\u5b58", items);
                    return;
                } finally {
                    target.confirmed = false;
                }
            case 1:
                this.page.applyPending();
                return;
            case 2:
                this.page.discardPending();
                return;
            case 3:
                this.page.startLibraryEdit(null, null, null);
                return;
            case 4:
                this.page.confirmPending();
                return;
            case 5:
                target = this.page;
                // Scrolls back to the stored vertical position, with x set to 0.
                target.scrollView.scrollTo(0, target.scrollY);
                return;
            case 6:
                target = this.page;
                target.getClass();
                // The save key is built from the first default key, so defaultKeys must not be
                // empty or get(0) throws.
                items = ShortcutStore.defaultKeys;
                target.saveList("managed-" + (String) items.get(0), "\u5df2\u6062\u590d\u9ed8\u8ba4\u5feb\u6377\u529f\u80fd", items);
                return;
            default:
                // Any kind outside 0 to 6 refreshes the page if it has changed.
                this.page.refreshIfChanged();
        }
    }
}
