/*
 * Static helpers around platform calls: GL and PixelCopy screen reads, reading application flags
 * through ApplicationInfoAccess, device-protected storage contexts, and registering a
 * default-network callback. The network helper registers NetworkChangeCallback with
 * ConnectivityManager and returns both objects wrapped in a DispatchRunnable.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.Trace;
import android.view.PixelCopy;
import android.view.Surface;

import compat.ApplicationInfoAccess;
import home.quiet.tv.HomeActivity;

public abstract class DeviceUtils {

    public static void readScreenPixels(int width, int height) {
        // The int offset form reads into the currently bound pixel pack buffer instead of a client
        // array, so that buffer must hold width*height*4 bytes, e.g. 1920x1080 needs 8,294,400
        // bytes.
        GLES30.glReadPixels(0, 0, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, 0);
    }

    public static void copyScreenPixels(Surface surface, Bitmap destination, Handler mainHandler,
                                        PixelCopyListener listener) {
        // The trace section only covers issuing the request; the copy finishes later, and its
        // result reaches PixelCopyListener2 on mainHandler.
        Trace.beginSection("QuietTV.PixelCopy");
        try {
            PixelCopy.request(surface, destination,
                    new PixelCopyListener2(destination, listener),
                    mainHandler);
        } finally {
            Trace.endSection();
        }
    }

    public static int getAppFlags(Context context) {
        return ApplicationInfoAccess.read(context.getApplicationInfo());
    }

    /**
     * Each of the three helpers returns a context backed by device-protected storage, which can be
     * read before the user unlocks the device.
     */
    public static Context getProtectedContextA(Context source) {
        return source.createDeviceProtectedStorageContext();
    }

    public static Context getProtectedContextB(Context source) {
        return source.createDeviceProtectedStorageContext();
    }

    public static Context getProtectedContextC(Context source) {
        return source.createDeviceProtectedStorageContext();
    }

    public static DispatchRunnable registerNetworkCallback(HomeActivity activity) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkChangeCallback callback = new NetworkChangeCallback(activity);
        connectivityManager.registerDefaultNetworkCallback(callback);
        // The caller receives the manager and callback held in a DispatchRunnable of kind 8.
        return new DispatchRunnable(connectivityManager, callback, 8);
    }

}
