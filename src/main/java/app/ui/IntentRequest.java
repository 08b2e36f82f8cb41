/*
 * An immutable-once-built record of an intent launch with its action, package, request code and
 * extras; fromSettings is true only for request code 1007, while label (empty at first) and title
 * stay writable.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;

public final class IntentRequest {
        public final String action;
        public final Intent intent;
        public final String packageName;
        public final int requestCode;
        public String label = "";
        public final boolean fromSettings;
        public String title;
        public final Bundle extras;

        public IntentRequest(String title, Intent intent, Bundle extras, String action,
                      String packageName, int requestCode) {
            this.title = title;
            this.intent = intent;
            this.extras = extras;
            this.action = action;
            this.packageName = packageName;
            this.requestCode = requestCode;
            fromSettings = requestCode == 1007;
        }
    }
