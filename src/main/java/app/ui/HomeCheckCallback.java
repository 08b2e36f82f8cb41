/*
 * Wraps a context, a data object and a flag for two uses: get builds a TvInputLauncher, and
 * onFailure reports a finished input switch to a HomeActivity.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageManager;

import home.quiet.tv.HomeActivity;

/**
 * Acts as both the supplier and the failure callback. call needs a String in data, and onFailure
 * needs a DeviceProfile.
 */
public final class HomeCheckCallback implements ErrorCallback, ThrowingSupplier {

    public final Context context;
    public final Object data;
    public final boolean flag;

    public HomeCheckCallback(Context context, Object data, boolean flag) {
        this.context = context;
        this.data = data;
        this.flag = flag;
    }

    @Override
    public Object get() throws PackageManager.NameNotFoundException {
        return TvInputLauncher.create(
                context, (String) data, flag);
    }

    @Override
    public void onFailure(Object data, Exception throwable) {
        // The context must be a HomeActivity; the throwable is ignored.
        HomeActivity activity = (HomeActivity) context;
        DeviceProfile provider = (DeviceProfile) this.data;
        // The parameter data, not the field, is the result; null and false both count as false
        // through Boolean.TRUE.equals.
        Boolean result = (Boolean) data;
        // Nothing happens once canUpdateUi is false.
        if (activity.canUpdateUi()) {
            activity.finishInputSwitch(Boolean.TRUE.equals(result), provider, flag);
        }
    }
}
