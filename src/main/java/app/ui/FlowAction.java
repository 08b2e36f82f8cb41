/*
 * Runnable that performs one step of a SourceSheet's navigation flow, chosen by an action code.
 * Most cases set a few sheet fields first, such as searchParent, calibrating, port, autoStart or
 * restoreDefaults, and then call navigate with a screen name and a focus tag, so the fields must
 * be written before navigate reads them. Other cases restart the search, commit or report a
 * result, release the TV, or start pairing; unknown codes restart the search from "home".
 */
package app.ui;

public final class FlowAction implements Runnable {
    public final int action;
    public final SourceSheet owner;

    public FlowAction(SourceSheet owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.owner.goBack();
                return;
            case 1: {
                SourceSheet sheet = this.owner;
                // Restarting the search with searchParent "more" and calibrating off decides where
                // the search screen's back action returns to (see case 28).
                sheet.searchParent = "more";
                sheet.calibrating = false;
                sheet.restartSearch();
                return;
            }
            case 2: {
                SourceSheet sheet = this.owner;
                // Calibrating search: the target is loaded from the stored watch HDMI value before
                // the restart.
                sheet.searchParent = "more";
                sheet.target = sheet.prefs.getWatchHdmi();
                sheet.calibrating = true;
                sheet.restartSearch();
                return;
            }
            case 3:
                this.owner.navigate("diagnostics", "source-quality-standard");
                return;
            case 4:
                this.owner.navigate("restore-options", "source-previous");
                return;
            case 5:
                this.owner.navigate("search", "source-search-back");
                return;
            case 6: {
                SourceSheet sheet = this.owner;
                try {
                    // The error text is cleared only after the preference write and navigation
                    // succeed; any exception leaves the sheet where it was and shows the message.
                    sheet.prefs.setBootHdmi(false);
                    sheet.autoStart = false;
                    sheet.navigate("home", "source-target");
                    sheet.error = "";
                    sheet.renderScreen();
                } catch (Exception e) {
                    sheet.showError(e.getMessage());
                }
                return;
            }
            case 7:
                this.owner.reportResult(true);
                return;
            case 8: {
                SourceSheet sheet = this.owner;
                sheet.port = "";
                sheet.navigate("calibrate", "source-port");
                return;
            }
            case 9:
                this.owner.reportResult(false);
                return;
            case 10: {
                SourceSheet sheet = this.owner;
                sheet.releaseTv();
                sheet.autoStart = false;
                sheet.navigate("home", "source-target");
                return;
            }
            case 11: {
                SourceSheet sheet = this.owner;
                sheet.restoreDefaults = false;
                sheet.navigate("restore", "source-restore-cancel");
                return;
            }
            case 12: {
                SourceSheet sheet = this.owner;
                sheet.restoreDefaults = true;
                sheet.navigate("restore", "source-restore-cancel");
                return;
            }
            case 13: {
                SourceSheet sheet = this.owner;
                sheet.releaseTv();
                sheet.navigate("finishing", "sheet-close");
                return;
            }
            case 14:
                this.owner.navigate("observed", "source-observed-menu");
                return;
            case 15:
                this.owner.navigate("home", "source-boot");
                return;
            case 16: {
                SourceSheet sheet = this.owner;
                sheet.runSourceTask(new BootSourceTask(sheet, 0));
                return;
            }
            case 17: {
                SourceSheet sheet = this.owner;
                sheet.rawCapture = !sheet.rawCapture;
                sheet.renderScreen();
                return;
            }
            case 18: {
                SourceSheet sheet = this.owner;
                InputPairingManager controller = sheet.controller;
                try {
                    // State is rebuilt from the controller after pairing starts; if beginPairing
                    // throws, the sheet shows the error and does not navigate.
                    controller.beginPairing("tv", sheet.rawCapture);
                    sheet.state = controller.buildState();
                    sheet.navigate("observing", "source-observe-done");
                    return;
                } catch (Exception e) {
                    sheet.showError(e.getMessage());
                    return;
                }
            }
            case 19:
                this.owner.navigate("search", "source-observe");
                return;
            case 20:
                this.owner.commitPort(0, "menu", false);
                return;
            case 21: {
                SourceSheet sheet = this.owner;
                sheet.port = "";
                sheet.navigate("observe-port", "source-port");
                return;
            }
            case 22:
                this.owner.commitPort(0, "failed", false);
                return;
            case 23:
                this.owner.navigate("logs", "diagnostic-retry");
                return;
            case 24:
                this.owner.restartSearch();
                return;
            case 25: {
                SourceSheet sheet = this.owner;
                sheet.releaseTv();
                sheet.navigate("search", "source-observe");
                return;
            }
            case 26:
                this.owner.navigate("quality", "source-quality-back");
                return;
            case 27: {
                SourceSheet sheet = this.owner;
                sheet.controller.cancelTvSearch();
                sheet.navigate("observe", "source-observe-start");
                return;
            }
            case 28: {
                SourceSheet sheet = this.owner;
                sheet.controller.cancelTvSearch();
                String str = sheet.searchParent;
                // Back from search returns to searchParent, focusing "source-research" when that
                // is "more" and "source-target" otherwise.
                sheet.navigate(str, str.equals("more") ? "source-research" : "source-target");
                return;
            }
            default: {
                SourceSheet sheet = this.owner;
                // Default search from "home", not calibrating; any code above 28 also ends here.
                sheet.searchParent = "home";
                sheet.calibrating = false;
                sheet.restartSearch();
                return;
            }
        }
    }
}
