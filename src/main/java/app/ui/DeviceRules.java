package app.ui;

public class DeviceRules {
}
