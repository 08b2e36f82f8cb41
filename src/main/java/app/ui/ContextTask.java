/*
 * Deferred support check: get() calls owner.isSupported with the stored context. Every kind takes
 * the same path to the result, so kind does not change what is returned.
 */
package app.ui;

import android.content.Context;

import home.quiet.tv.HomeActivity;

import java.lang.ref.WeakReference;

public final class ContextTask implements ThrowingSupplier {
    public final Context context;
    public final int kind;
    public final DeviceProfile owner;

    public ContextTask(DeviceProfile owner, Context context, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final Object get() {
        switch (kind) {
            case 0:
                final Context ctx0 = context;
                WeakReference ref0 = HomeActivity.activeInstance;
                return owner.isSupported(ctx0);
            case 1:
                final Context ctx1 = context;
                WeakReference ref1 = HomeActivity.activeInstance;
                return owner.isSupported(ctx1);
            case 2:
                final Context ctx2 = context;
                return owner.isSupported(ctx2);
            default:
                final Context ctx3 = context;
                return owner.isSupported(ctx3);
        }
    }
}
