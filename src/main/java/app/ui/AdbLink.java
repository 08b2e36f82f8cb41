package app.ui;
public final class AdbLink {}
