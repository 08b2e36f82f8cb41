package app.ui;

import java.util.ArrayList;

/**
 * One app's row in a batch icon plan: the app, its cover record name, the row status ("ready",
 * "pending", "custom", "current" or "unmatched"), the icon picked for it, how it was matched, the
 * icons it may take, whether the user has a custom cover, whether the match was confirmed so the
 * row may be replaced without asking, and the fingerprint of a generated original icon.
 */
public final class ChoiceItem {
    public final String packageName;
    public final String name;
    public final String coverName;
    public final String status;
    public final String iconId;
    public final String reason;
    public final ArrayList candidates;
    public final boolean custom;
    public final boolean automatic;
    public final String fingerprint;

    public ChoiceItem(String packageName, String name, String coverName, String state, String selectable,
            String method, ArrayList iconOptionIds, boolean hasCustom, boolean replaceable, String fingerprint) {
        this.packageName = packageName;
        this.name = name;
        this.coverName = coverName;
        this.status = state;
        this.iconId = selectable;
        this.reason = method;
        this.candidates = iconOptionIds;
        this.custom = hasCustom;
        this.automatic = replaceable;
        this.fingerprint = fingerprint;
    }
}
