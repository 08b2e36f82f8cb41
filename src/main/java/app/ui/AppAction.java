/*
 * Fixed set of four app actions, each carrying a display label.
 */
package app.ui;

public enum AppAction {
    ENABLE("重新启用"),
    DISABLE("禁用"),
    UNINSTALL("卸载"),
    RESTORE("恢复安装");

    public final String label;

    AppAction(String label) {
        this.label = label;
    }
}
