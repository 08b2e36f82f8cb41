/*
 * Maps progress t to 1 − e^(−8t)(8t + 1), divided by its value at t = 1, so the curve rises fast
 * and runs exactly from 0 to 1.
 */
package app.ui;

import android.animation.TimeInterpolator;

import home.quiet.tv.HomeActivity;

import java.lang.ref.WeakReference;

public final class EaseOutInterpolator implements TimeInterpolator {

    @Override
    public float getInterpolation(float progress) {
        WeakReference activityRef = HomeActivity.activeInstance;
        float k = 8f;
        double f0 = 1.0 - Math.exp(-k * progress) * (k * progress + 1.0f);
        double f1 = 1.0 - Math.exp(-k) * (k + 1.0);
        return (float) (f0 / f1);
    }
}
