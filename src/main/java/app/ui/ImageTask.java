/*
 * Runs one of three jobs picked by kind. In the blurred-background pipeline, kind 0 blurs a source
 * bitmap and posts a kind 1 task to the drawable's handler, which installs it. Kind 6 places a
 * rendered icon for the batch page, and any other kind, set to 2 by the UpdateManager constructor,
 * finishes an update download check. Fields are typed Object and cast per kind, so each
 * constructor must be paired with the kind its branch expects.
 */
package app.ui;

import android.graphics.Bitmap;

/**
 * Completes background blur work and update verification, committing results only while the
 * owner's generation still matches the one the task was started with.
 */
public final class ImageTask implements Runnable {
    public final int kind;
    public final Object owner;
    /**
     * Blur kinds: owner.generation at the start; update kind: verifyGeneration at the start;
     * always 0 for kind 6.
     */
    public final int index;
    /**
     * A Runnable fallback for the blur kinds, the FocusTile for kind 6, the ApkMetadata for the
     * update kind.
     */
    public final Object callback;
    /**
     * Blur kinds: the settings sequence checked with isGenerationActive; kind 6: the page's
     * refreshToken; update kind: the apk source written to prefs.
     */
    public final int generation;
    /**
     * A Bitmap for kinds 0, 1 and 6; for the update kind, the result string, empty on success.
     */
    public final Object bitmap;
    /** Cache key of an icon tile (kind 6). */
    public final String key;

    public ImageTask(BlurredBackgroundDrawable owner, int index, int sequence,
            Bitmap source, Runnable fallback, int mode) {
        this.kind = mode;
        this.owner = owner;
        this.index = index;
        this.generation = sequence;
        this.bitmap = source;
        this.callback = fallback;
        this.key = null;
    }

    /**
     * Kind 6: a rendered icon for the batch icon page; callback holds the tile it was made for.
     */
    public ImageTask(AppListAdapter adapter, int generation, Bitmap icon, String key, FocusTile tile, int kind) {
        this.kind = kind;
        this.owner = adapter;
        this.index = 0;
        this.generation = generation;
        this.bitmap = icon;
        this.callback = tile;
        this.key = key;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                BlurredBackgroundDrawable owner = (BlurredBackgroundDrawable) this.owner;
                int index = this.index;
                int sequence = this.generation;
                Bitmap source = (Bitmap) this.bitmap;
                Runnable fallback = (Runnable) this.callback;
                // A stale request recycles the source at once and posts nothing.
                if (index == owner.generation && owner.settings.isGenerationActive(sequence)) {
                    try {
                        // Radius scales with width: a 1280-pixel source gets 20, a 640-pixel one
                        // 10.
                        float radius = source.getWidth() * 20.0F / 1280.0F;
                        // When blurPixels returns false, the source is recycled and null is
                        // posted, so kind 1 keeps the current blurred bitmap and only runs the
                        // fallback.
                        if (!BlurredBackgroundDrawable.blurPixels(source, radius, owner.settings, sequence)) {
                            source.recycle();
                            source = null;
                        }
                    } catch (RuntimeException | OutOfMemoryError e) {
                        source.recycle();
                        source = null;
                        DiagnosticLog2.logInfo("management.sheet.filter_failed", "keep stable surface");
                    }
                    // Kind 1 repeats the checks on the handler's thread, since the generation may
                    // move on before it runs.
                    owner.handler.post(new ImageTask(owner, index, sequence, source, fallback, 1));
                } else {
                    source.recycle();
                }
                return;
            case 1:
                owner = (BlurredBackgroundDrawable) this.owner;
                index = this.index;
                sequence = this.generation;
                source = (Bitmap) this.bitmap;
                fallback = (Runnable) this.callback;
                if (index == owner.generation
                        && owner.settings.isGenerationActive(sequence)
                        && owner.anchorView.getWindowToken() != null) {
                    if (source != null) {
                        // The previous blurred bitmap is recycled only after the new one is in
                        // place, and the old source and shader are dropped.
                        Bitmap obsolete = owner.blurred;
                        owner.source = null;
                        owner.shader = null;
                        owner.paint.setShader(null);
                        owner.blurred = source;
                        if (obsolete != null) {
                            obsolete.recycle();
                        }
                    }
                    owner.fallback = true;
                    owner.invalidateSelf();
                    if (fallback != null) fallback.run();
                } else if (source != null) {
                    source.recycle();
                }
                return;
            case 6: {
                BatchModePanel page = (BatchModePanel) ((AppListAdapter) this.owner).panel;
                Bitmap icon = (Bitmap) this.bitmap;
                FocusTile tile = (FocusTile) this.callback;
                // A render from an older refresh is dropped; the cache keeps the newest one.
                if (this.generation != page.refreshToken || page.destroyed) {
                    icon.recycle();
                    return;
                }
                // Cached under key whether or not the tile still shows it.
                page.packageStore.put(key, icon);
                // The tile may have been rebound to another icon while this one rendered.
                if (key.equals(tile.icon.getTag())) {
                    tile.icon.setImageBitmap(icon);
                }
                return;
            }
            default:
                UpdateManager update = (UpdateManager) this.owner;
                index = this.index;
                String normalized = (String) this.bitmap;
                sequence = this.generation;
                ApkMetadata download = (ApkMetadata) this.callback;
                // Results from an older verification are ignored without touching state or prefs.
                if (index == update.verifyGeneration) {
                    update.downloading = false;
                    update.verifying = false;
                    update.switchingSession = false;
                    update.verifyTask = null;
                    update.downloadError = normalized;
                    // E.g. an empty string sets readyToInstall and stores the source and hash; any
                    // other text stays as downloadError and readyHash is removed.
                    update.readyToInstall = normalized.isEmpty();
                    if (update.readyToInstall) {
                        update.prefs.edit()
                                .putInt("apkSource", sequence)
                                .putString("readyHash", download.sha256)
                                .apply();
                    } else {
                        update.prefs.edit().remove("readyHash").apply();
                    }
                    update.notifyStateChanged();
                }
        }
    }

    public ImageTask(UpdateManager owner, int index, String signal,
            int generation, ApkMetadata download) {
        this.kind = 2;
        this.owner = owner;
        this.index = index;
        this.bitmap = signal;
        this.generation = generation;
        this.callback = download;
        this.key = null;
    }
}
