/*
 * Opens the shared app-management screen fixed on page 1, the Dock editor.
 */
package home.quiet.tv;

/** Dock 编辑入口。 */
public final class DockEditorActivity extends AppManagementActivity {
    @Override public int getRequestedPage() { return 1; }
}
