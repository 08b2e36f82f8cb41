/*
 * Gives each thread its own Path, created on that thread's first get().
 */
package app.ui;

import android.graphics.Path;

public final class PathThreadLocal extends ThreadLocal<Path> {
    @Override
        public Path initialValue() {
            return new Path();
        }
}
