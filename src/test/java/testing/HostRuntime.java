package testing;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Stands in for the Android runtime's default uncaught-exception handler, which every app process has
 * and which QuietApplication's CrashReporter hands on to. Without it the crash reporter ends the test JVM.
 */
public class HostRuntime extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> {
            System.err.println("Uncaught in " + thread.getName() + ":");
            failure.printStackTrace();
        });
    }
}
