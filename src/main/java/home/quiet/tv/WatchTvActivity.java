/*
 * Opens the app-management screen on a fixed page, chosen by overriding getRequestedPage.
 */
package home.quiet.tv;

public final class WatchTvActivity extends AppManagementActivity {
    @Override public final int getRequestedPage() { return 9; }
}
