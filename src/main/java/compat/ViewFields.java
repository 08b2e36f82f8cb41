package compat;

import java.lang.reflect.Field;

/**
 * Holder of the reflectively found View field that view-id helpers share. Reading cachedField
 * first loads this holder; the field stays null until a lookup stores it.
 */
public final class ViewFields {
    public static Field cachedField;

    private ViewFields() {
    }
}
