/*
 * Opens the shared management screen on the weather or desktop settings page, selected by the
 * "section" extra.
 */
package home.quiet.tv;

public final class DesktopSettingsActivity extends AppManagementActivity {
    @Override public int getRequestedPage() {
        // 指定了管理页时沿用父类页面，否则按 section 选择天气或桌面设置页。
        if (getIntent().hasExtra("management-page")) return super.getRequestedPage();
        return "weather".equals(getIntent().getStringExtra("section")) ? 8 : 7;
    }
}
