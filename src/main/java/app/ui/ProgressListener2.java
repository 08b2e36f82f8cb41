package app.ui;

/**
 * Cancel check of one background file-tools job, picked by kind: kind 1 is the copy of a chosen
 * APK into the cache before install, kind 2 the import of a previewed file into the wallpaper
 * store. Either job may go on while the file tools are alive and the request it belongs to is still
 * their latest one.
 */
public final class ProgressListener2 implements Condition, Availability3 {
    public final FileToolsController owner;
    public final int token;
    public final int kind;

    public ProgressListener2(FileToolsController owner, int token, int kind) {
        this.owner = owner;
        this.token = token;
        this.kind = kind;
    }

    @Override
    public boolean isAvailable() {
        switch (kind) {
            default:
                return owner.isAlive() && token == owner.requestToken;
        }
    }
}
