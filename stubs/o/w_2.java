package o;

import java.lang.reflect.Field;

/**
 * Stand-in for a minified androidx.core view helper (androidx.core is not reachable here). Its
 * static {@code a} is View's accessibility-delegate field, looked up once by reflection; it is null
 * where the platform does not expose it.
 */
public final class w_2 {
    public static final Field a = find();

    private w_2() {}

    private static Field find() {
        try {
            Field field = android.view.View.class.getDeclaredField("mAccessibilityDelegate");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
