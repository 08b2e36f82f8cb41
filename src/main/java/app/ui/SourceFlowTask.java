/*
 * Runnable that runs one step of a source sheet's flow, chosen by mode. Mode 0 decides the
 * boot-source action from stored preferences. Modes 1, 3 and 5 navigate to other screens, and mode
 * 2 starts a test with an empty argument. Mode 4 begins a restore save, and any other value
 * dismisses the sheet and sets result 0. Exceptions in modes 0 and 4 are shown through showError
 * rather than thrown.
 */
package app.ui;

public final class SourceFlowTask implements Runnable {
    public final int mode;
    public final SourceSheet owner;

    public SourceFlowTask(SourceSheet owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                final SourceSheet owner = this.owner;
                final ChildModeStore prefs = owner.prefs;
                // When HDMI boot is on, this step only turns it off, clears the error and
                // re-renders, with no navigation.
                if (prefs.isHdmiBoot()) {
                    try {
                        prefs.setBootHdmi(false);
                        owner.error = "";
                        owner.renderScreen();
                        return;
                    } catch (final Exception e) {
                        owner.showError(e.getMessage());
                        return;
                    }
                }
                // With no test recorded and no watch input stored, the work goes to the executor
                // with two BootSourceTask callbacks. busy makes a second run do nothing while one
                // is still pending.
                if (!prefs.isHdmiTested()) {
                    if (prefs.getWatchHdmi().isEmpty()) {
                        if (!owner.busy) {
                            owner.busy = true;
                            owner.renderScreen();
                            owner.executor.schedule(new BootSourceTask(owner, 1), new BootSourceTask(owner, 2));
                            return;
                        }
                        return;
                    }
                    // A watch input is stored but untested, so target and startup are copied from
                    // preferences and BootSourceTask mode 3 runs.
                    owner.target = prefs.getWatchHdmi();
                    owner.startup = prefs.getBootPackage();
                    owner.runSourceTask(new BootSourceTask(owner, 3));
                    return;
                }
                // Already tested: the same values are copied and the flow navigates to the boot
                // screen.
                owner.target = prefs.getWatchHdmi();
                owner.startup = prefs.getBootPackage();
                owner.navigate("boot", "source-boot-cancel");
                return;
            case 1:
                this.owner.navigate("more", "source-research");
                return;
            case 2:
                this.owner.startTest("");
                return;
            case 3:
                final SourceSheet owner2 = this.owner;
                // The second argument depends on restoreDefaults.
                owner2.navigate("restore-options", owner2.restoreDefaults ? "source-defaults" : "source-previous");
                return;
            case 4:
                final SourceSheet owner3 = this.owner;
                try {
                    final InputPairingManager bridge = owner3.controller;
                    // beginSave gets the current state's revision and the restoreDefaults flag.
                    // pendingWrite, busy and the cleared lastSnapshot are set only after it
                    // returns, so a throw leaves them as they were.
                    bridge.beginSave("tv", bridge.buildState().getString("revision"), owner3.restoreDefaults);
                    owner3.pendingWrite = "restore";
                    owner3.busy = true;
                    owner3.lastSnapshot = "";
                    owner3.renderScreen();
                    return;
                } catch (final Exception e2) {
                    owner3.showError(e2.getMessage());
                    return;
                }
            case 5:
                this.owner.navigate("logs", "diagnostic-retry");
                return;
            default:
                final SourceSheet owner4 = this.owner;
                owner4.sheet.dialog.dismiss();
                owner4.host.setResult(0);
                return;
        }
    }
}
