package app.ui;

import android.content.Context;

/**
 * Process-wide holder of the home-side controllers that broadcasts reach without an activity.
 * {@code controller} is the home screen's {@link HomeController}.
 */
public final class ServiceHub {
    public static ServiceHub instance;
    public final Context context;
    public final Object controller = new HomeController();

    public ServiceHub(Context context) {
        this.context = context;
    }

    public static synchronized ServiceHub get(Context context) {
        if (instance == null) instance = new ServiceHub(context.getApplicationContext());
        return instance;
    }
}
