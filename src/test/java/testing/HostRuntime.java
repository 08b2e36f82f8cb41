package testing;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Stands in for the Android runtime's default uncaught-exception handler, which every app process has
 * and which QuietApplication's CrashReporter hands on to. Without it the crash reporter ends the test JVM.
 * It also gives the whole run the "quiettv.mirror" setting (the local feed server of LocalFeeds), as a
 * run's -D option does: the app reads it once, when UpdateDownloader's mirror list is first loaded.
 */
public class HostRuntime extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        System.setProperty("quiettv.mirror", LocalFeeds.MIRROR);
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> {
            System.err.println("Uncaught in " + thread.getName() + ":");
            failure.printStackTrace();
        });
    }
}
