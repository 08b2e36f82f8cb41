/*
 * Click handler for a WeatherSection that always cancels any running weather refresh first. Then,
 * only when the refresh controller has no dialog and is not destroyed, it sets both page and
 * rootPage and shows the dialog. The page is "location" for mode 0 and "sources" for any other
 * mode.
 */
package app.ui;

import android.view.View;

public final class SourceClickListener
implements View.OnClickListener {
    public final int mode;
    public final WeatherSection owner;

    public SourceClickListener(WeatherSection owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                this.owner.weatherService.cancelRefresh();
                // These checks stop a second dialog from opening while one exists, and stop a
                // destroyed controller from showing one.
                if (this.owner.refreshController.dialog == null && !this.owner.refreshController.destroyed) {
                    this.owner.refreshController.page = "location";
                    this.owner.refreshController.rootPage = "location";
                    this.owner.refreshController.show();
                }
                return;
            }
        }
        this.owner.weatherService.cancelRefresh();
        if (this.owner.refreshController.dialog == null && !this.owner.refreshController.destroyed) {
            this.owner.refreshController.page = "sources";
            this.owner.refreshController.rootPage = "sources";
            this.owner.refreshController.show();
        }
    }
}
