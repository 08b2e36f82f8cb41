package app.ui;

public class DesktopBackupManager {
}
