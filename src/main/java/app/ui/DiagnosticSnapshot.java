/*
 * Holds a source key and six lists. Each list is copied into a new ArrayList and wrapped read-only
 * at construction, so later changes to the caller's lists do not show through and the stored lists
 * cannot be modified.
 */
package app.ui;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;

public final class DiagnosticSnapshot {
    public final List alpha;
    public final List beta;
    public final List delta;
    public final List epsilon;
    public final List gamma;
    public final HomeStateKey source;
    public final List zeta;

    public DiagnosticSnapshot(final HomeStateKey source, final List layerA, final List layerB, final List layerC, final List layerD, final List layerE, final List layerF) {
        this.source = source;
        // Arguments map in order, layerA to alpha through layerF to zeta, and a null list throws
        // because the ArrayList copy reads it.
        this.alpha = Collections.unmodifiableList(new ArrayList(layerA));
        this.beta = Collections.unmodifiableList(new ArrayList(layerB));
        this.gamma = Collections.unmodifiableList(new ArrayList(layerC));
        this.delta = Collections.unmodifiableList(new ArrayList(layerD));
        this.epsilon = Collections.unmodifiableList(new ArrayList(layerE));
        this.zeta = Collections.unmodifiableList(new ArrayList(layerF));
    }
}
