/*
 * Routes four callback interfaces to one HomeActivity: weather status updates, a failure result
 * carrying a Boolean, frame painting, and a confirm check that activates the current selection.
 * Each method only forwards to the activity's views and helpers.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

import home.quiet.tv.HomeActivity;

import java.lang.ref.WeakReference;

public final class HomeCallbacks implements StatusListener, ConditionTask, ErrorCallback, CanvasPainter {
    public final HomeActivity activity;

    public HomeCallbacks(HomeActivity activity) {
        this.activity = activity;
    }

    /**
     * Only the report is used; str and z are ignored. The screensaver controller stores the latest
     * report and redraws its clock at once only when its state is 3.
     */
    @Override
    public void onStatus(WeatherReport weatherReport, String str, boolean z) {
        HomeActivity homeActivity = this.activity;
        homeActivity.homeLayout.setWeather(weatherReport);
        homeActivity.launcherView.resetState();
        ScreensaverController screensaverController = homeActivity.remoteKeys;
        if (screensaverController != null) {
            screensaverController.weatherReport = weatherReport;
            if (screensaverController.state == 3) {
                screensaverController.updateClock(System.currentTimeMillis());
            }
        }
    }

    @Override
    public void onFailure(Object obj, Exception exc) {
        // obj must be a Boolean or null. Null and FALSE both count as not-true, so they reset
        // transient state and show the problem message; TRUE only records the dispatch.
        final Boolean bool = (Boolean) obj;
        WeakReference reference = HomeActivity.activeInstance;
        final HomeActivity homeActivity = this.activity;
        Boolean bool2 = Boolean.TRUE;
        homeActivity.recordDispatch(bool2.equals(bool), false);
        if (bool2.equals(bool)) {
            return;
        }
        homeActivity.resetTransient(false);
        homeActivity.showInputProblem("\u4fe1\u53f7\u6e90\u5165\u53e3\u6682\u4e0d\u53ef\u7528",
                "\u8bf7\u68c0\u67e5\u672c\u673a\u8c03\u8bd5\u8fde\u63a5\uff0c\u6216\u8fdb\u5165\u770b\u7535\u89c6\u91cd\u65b0\u914d\u5bf9\u3002");
    }

    /**
     * The launcher frame is drawn first, so the root view paints over it.
     */
    @Override
    public void paint(Canvas canvas, Paint paint) {
        HomeActivity homeActivity = this.activity;
        homeActivity.launcherView.drawFrame(canvas, paint);
        homeActivity.rootView.draw(canvas);
    }

    /**
     * With no focused item (focusedIndex below zero), the selected navigation entry is clicked
     * instead. The check always reports true.
     */
    @Override
    public boolean check() {
        HomeActivity homeActivity = this.activity;
        if (homeActivity.focusedIndex < 0) {
            ((TextView) homeActivity.navItems.get(homeActivity.selectedNavIndex)).performClick();
        } else {
            homeActivity.activateFocused();
        }
        return true;
    }
}
