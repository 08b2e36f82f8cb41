package app.ui;

// Type-only interface.
public interface Marker {
}
