package app.reflect;

import java.lang.reflect.Field;

/**
 * Keeps a reflected field once it has been looked up, so later readers skip the lookup. Nothing in
 * this program stores one, so readers find null and go on without it.
 */
public final class ReflectionCache {
    public static Field cachedField;

    private ReflectionCache() {
    }
}
