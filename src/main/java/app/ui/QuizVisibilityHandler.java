/*
 * Marks the quiz session JSON visible (mode 0) or hidden (any other mode) by setting its "visible"
 * field. It changes the session only when it belongs to the activity's package and leaves it
 * untouched otherwise. The JSONObject from getSession is modified in place.
 */
package app.ui;

import home.quiet.tv.ChildQuizActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class QuizVisibilityHandler implements JsonReadable {
    public final int mode;
    public final ChildQuizActivity activity;

    public QuizVisibilityHandler(ChildQuizActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void readFrom(QuizSettingsStore manager) throws JSONException {
        switch (mode) {
            case 0: {
                if (manager.isSessionForPackage(activity.packageName)) {
                    JSONObject session = manager.getSession();
                    session.put("visible", true);
                }
            }
                break;
            default:
                // Empty then-branch: when the session is for another package, nothing happens.
                if (!manager.isSessionForPackage(activity.packageName)) {} else {
                    JSONObject session = manager.getSession();
                    session.put("visible", false);
                }
                break;
        }
    }
}
