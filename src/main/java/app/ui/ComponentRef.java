/*
 * Holds a single ComponentName in a final field, with no other behavior.
 */
package app.ui;

import android.content.ComponentName;

public final class ComponentRef {
    public final ComponentName component;

    public ComponentRef(ComponentName component) {
        this.component = component;
    }

}
