/*
 * Confirms a tested input target and, when auto start is set, also makes it the boot target. get()
 * parses expectedName as JSON into an InputRoute and resolves it with the application context,
 * returning null when parsing gives none. run() checks, under the ChildModeStore class lock, that
 * the stored preferences still name this target before writing the confirmation; it then clears
 * autoStart and navigates home.
 */
package app.ui;

import android.content.pm.PackageManager;

import java.io.IOException;

public final class TargetVerifyTask implements IoRunnable, ThrowingSupplier {
    public final String expectedName;
    public final SourceSheet target;

    @Override
    public Object get() throws PackageManager.NameNotFoundException {
        SourceSheet target = this.target;
        InputRoute route = InputRoute.fromJson(this.expectedName);
        if (route == null) {
            return null;
        }
        return route.resolve(target.host.getApplicationContext());
    }

    @Override
    public void run() throws IOException {
        SourceSheet target = this.target;
        String expected = this.expectedName;
        synchronized (ChildModeStore.class) {
            // An empty name, or one that no longer equals both the test and watch values, means
            // the settings changed after the test, so nothing is written.
            if (expected.isEmpty()
                    || !expected.equals(target.prefs.getTestHdmi())
                    || !expected.equals(target.prefs.getWatchHdmi())) {
                throw new IOException("测试目标已变化，请重新测试");
            }

            // With auto start, the stored boot package must still match startup; otherwise nothing
            // is written, not even the test confirmation.
            if (target.autoStart && !target.startup.equals(target.prefs.getBootPackage())) {
                throw new IOException("开机目标已变化，请重新设置");
            }
            target.prefs.confirmTestHdmi(true);
            if (target.autoStart) {
                target.prefs.setBootHdmi(true);
            }
        }
        target.autoStart = false;
        target.navigate("home", "source-target");
    }

    public TargetVerifyTask(SourceSheet target, String expectedName) {
        this.target = target;
        this.expectedName = expectedName;
    }
}
