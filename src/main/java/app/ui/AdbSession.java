package app.ui;
public final class AdbSession {}
