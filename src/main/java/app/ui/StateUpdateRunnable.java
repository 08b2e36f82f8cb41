/*
 * Runs one weather settings sheet action, chosen by an integer code. Each code changes
 * WeatherSettingsSheet fields, then shows, rebuilds, dismisses or delegates to a static helper or
 * the city picker.
 */
package app.ui;

public final class StateUpdateRunnable implements Runnable {

    public final int action;
    public final WeatherSettingsSheet owner;

    public StateUpdateRunnable(WeatherSettingsSheet owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                WeatherSettingsSheet sheet0 = owner;
                // Opens only when no dialog exists and the sheet is not destroyed. rootPage is set
                // too, so case 4 and case 5 return to this page.
                if (sheet0.dialog == null && !sheet0.destroyed) {
                    sheet0.page = "location";
                    sheet0.rootPage = "location";
                    sheet0.show();
                }
                break;
            case 1:
                WeatherSettingsSheet sheet3 = owner;
                if (sheet3.dialog == null && !sheet3.destroyed) {
                    sheet3.page = "sources";
                    sheet3.rootPage = sheet3.page;
                    sheet3.show();
                }
                break;
            case 2:
                WeatherSettingsSheet sheet1 = owner;
                HomePrefs prefs = sheet1.prefs;
                // When the fallback is already on, it is turned off, the tracker refreshes and
                // onDone runs. When it is off, the sheet moves to the consent page instead;
                // enabling happens in case 5.
                if (prefs.isMeteoFallback()) {
                    prefs.setMeteoFallback(false);
                    sheet1.tracker.forceRefresh();
                    sheet1.onDone.run();
                } else {
                    sheet1.page = "consent";
                }
                sheet1.rebuild();
                break;
            case 3:
                SheetDialog presentation = owner.dialog;
                if (presentation != null) {
                    presentation.dialog.dismiss();
                }
                break;
            case 4:
                WeatherSettingsSheet sheet2 = owner;
                // Drops any pending provider choice and goes back to the root page.
                sheet2.pendingState = "";
                sheet2.page = sheet2.rootPage;
                sheet2.rebuild();
                break;
            case 5:
                WeatherSettingsSheet sheet4 = owner;
                sheet4.prefs.setMeteoFallback(true);
                // The provider is saved only when a choice is pending. The write is done under
                // QuizSettingsStore.writeLock, and apply() commits it asynchronously.
                if (!sheet4.pendingState.isEmpty()) {
                    HomePrefs settings = sheet4.prefs;
                    String provider = sheet4.pendingState;
                    synchronized (QuizSettingsStore.writeLock) {
                        settings.prefs.edit().putString("provider", provider).apply();
                    }
                }
                // pendingState and page are reset before rebuild, so the rebuilt sheet shows the
                // root page.
                sheet4.pendingState = "";
                sheet4.page = sheet4.rootPage;
                sheet4.rebuild();
                sheet4.tracker.forceRefresh();
                sheet4.onDone.run();
                break;
            case 6:
                WeatherSettingsSheet.locateAndFinish(owner);
                break;
            default:
                owner.showCityPicker();
                break;
        }
    }
}
