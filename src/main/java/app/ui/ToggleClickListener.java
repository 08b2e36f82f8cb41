/*
 * Click listener for the greeting dialog's two switches: code 0 flips the greeting flag, and any
 * other code flips the avatar flag. Each click changes the flag first, then calls refreshState so
 * the dialog redraws from the new values.
 */
package app.ui;

import android.view.View;

public final class ToggleClickListener implements View.OnClickListener {
    public final GreetingDialog host;
    public final int action;

    public ToggleClickListener(GreetingDialog host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                host.greetingEnabled = !host.greetingEnabled;
                host.refreshState();
                break;
            default:
                GreetingDialog avatar = host;
                // The avatar overlay is hidden only when the avatar goes from on to off. Turning
                // it on leaves the overlay to refreshState.
                boolean wasEnabled = avatar.avatarEnabled;
                avatar.avatarEnabled = !wasEnabled;
                if (wasEnabled) {
                    avatar.avatarLoader.hideOverlay();
                }
                avatar.refreshState();
                break;
        }
    }
}
