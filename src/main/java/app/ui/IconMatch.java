package app.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Result of matching one installed app against the icon-library rules: the candidate icon ids
 * in rule order, whether the match is confirmed (exactly one id that the rules allow to apply on
 * its own), and the stage that produced it ("package", "name", "format", "suffix", "bilingual",
 * "similar", "confirmed" or "unmatched").
 */
public final class IconMatch {
    public final List ids;
    public final boolean confirmed;
    public final String method;

    public IconMatch(Collection ids, boolean confirmed, String method) {
        this.ids = ids == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList(ids));
        this.confirmed = confirmed;
        this.method = method;
    }
}
