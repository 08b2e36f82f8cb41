package app.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One read of the home-button slots: the stored revision and the button keys in slot order.
 * HomeButtonStore returns it; saving checks the revision against the one read.
 */
public final class HomeButtonsSnapshot {
    public final long revision;
    public final List<String> buttons;

    public HomeButtonsSnapshot(long revision, ArrayList<String> buttons) {
        this.revision = revision;
        this.buttons = Collections.unmodifiableList(new ArrayList<>(buttons));
    }
}
