/*
 * Resolves an input route on demand: get() parses name as InputRoute JSON and resolves it against
 * the stored context, returning null when parsing gives nothing, and kind 0 takes the same path as
 * every other kind.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageManager;

import home.quiet.tv.HomeActivity;

import java.lang.ref.WeakReference;

public final class ResolveTask implements ThrowingSupplier {
    public final int kind;
    public final String name;
    public final Context context;

    public ResolveTask(int n, Context context, String string) {
        this.kind = n;
        this.name = string;
        this.context = context;
    }

    @Override
    public final Object get() throws PackageManager.NameNotFoundException {
        switch (this.kind) {
            case 0: {
                WeakReference weakReference = HomeActivity.activeInstance;
                InputRoute inputRoute = InputRoute.fromJson(this.name);
                if (inputRoute == null) return null;
                InputRoute inputRoute2 = inputRoute;
                Context context = this.context;
                return inputRoute2.resolve(context);
            }
        }
        InputRoute inputRoute = InputRoute.fromJson(this.name);
        if (inputRoute == null) return null;
        InputRoute inputRoute3 = inputRoute;
        Context context = this.context;
        return inputRoute3.resolve(context);
    }
}
