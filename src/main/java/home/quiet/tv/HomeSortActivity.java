package home.quiet.tv;

/** Entry to the "App order" management page (page 2); HostActivity's third tab opens it. */
public final class HomeSortActivity extends AppManagementActivity {
    /**
     * Always page 2, regardless of what the launching intent carries.
     */
    @Override public int getRequestedPage() { return 2; }
}
