/*
 * Holds one watch record and passes it to the store's recordWatch when readFrom is called. The
 * service's current package is read at that moment, not when the object is built.
 */
package app.ui;

import home.quiet.tv.ChildUsageService;

import java.io.IOException;

import org.json.JSONException;

public final class ChildUsageWriter implements JsonReadable {
    public final ChildUsageService service; public final long elapsed; public final String packageName;
    public final boolean locked;
    public ChildUsageWriter(ChildUsageService service, long elapsed,
            String packageName, boolean locked) {
        this.service = service;
        this.elapsed = elapsed;
        this.packageName = packageName;
        this.locked = locked;
    }

    @Override
    public final void readFrom(QuizSettingsStore store)
            throws IOException, JSONException {
        store.recordWatch(service.currentPackage, elapsed,
                packageName, locked);
    }
}
