package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Dialog click that runs the input setup action on the home activity.
 */
public final class SetupClickListener implements DialogInterface.OnClickListener {

    public final InputSwitchController owner;

    public final Intent intent;

    public SetupClickListener(InputSwitchController owner, Intent intent) {
        this.owner = owner;
        this.intent = intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The clicked button is ignored. The setup runs through runAfterInput under "input.setup"
        // as dispatch kind 12.
        owner.activity.runAfterInput("input.setup", new DispatchRunnable(owner, intent, 12));
    }
}
