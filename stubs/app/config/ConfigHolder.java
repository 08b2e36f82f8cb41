package app.config;

/** Stand-in for a media3 default listener instance, under the app's name; kind tells which. */
public final class ConfigHolder {
    public final int kind;

    public ConfigHolder(int kind) {
        this.kind = kind;
    }
}
