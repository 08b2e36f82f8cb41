package home.quiet.tv;

/** Entry to the "Child mode" management page (page 3); HostActivity's fourth tab opens it. */
public final class ChildModeActivity extends AppManagementActivity {
    /**
     * Always page 3, regardless of what the launching intent carries.
     */
    @Override public int getRequestedPage() { return 3; }
}
