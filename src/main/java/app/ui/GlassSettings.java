/*
 * Holds the process-wide glass-effect setting from the "desktop-settings" preferences and tells
 * listeners when it flips. Each real change increments generation, releases a cached bitmap when
 * glass turns off, and calls onEvent on every live Listener2. A caller can store generation and
 * later pass it to isGenerationActive to learn whether the setting has changed since.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public final class GlassSettings implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Created on first getInstance from the application context, and reused afterwards.
     */
    public static GlassSettings instance;
    // Listeners are held weakly; cleared references are pruned on access.
    public final ArrayList listeners = new ArrayList();
    public volatile boolean enabled;
    /**
     * Incremented only on an actual change of the effective value. It serves as a token for
     * isGenerationActive.
     */
    public volatile int generation;

    public GlassSettings(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("desktop-settings", 0);
        enabled = readGlassSetting(preferences);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    public static synchronized GlassSettings getInstance(Context context) {
        if (instance == null) {
            instance = new GlassSettings(context.getApplicationContext());
        }
        return instance;
    }

    public static boolean readGlassSetting(SharedPreferences preferences) {
        // "global-glass" wins when it is present. Otherwise "dock-glass" is used, and if neither
        // is stored the result is true.
        return preferences.getBoolean("global-glass", preferences.getBoolean("dock-glass", true));
    }

    /**
     * A listener already in the list is not added twice. Cleared entries met before the match are
     * pruned during the scan.
     */
    public void addListener(Listener2 listener) {
        synchronized (listeners) {
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                Listener2 existing = (Listener2) ((WeakReference) iterator.next()).get();
                if (existing == null) {
                    iterator.remove();
                } else if (existing == listener) {
                    return;
                }
            }
            listeners.add(new WeakReference(listener));
        }
    }

    /**
     * Removes every entry for this listener and every cleared entry.
     */
    public void removeListener(Listener2 listener) {
        synchronized (listeners) {
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                Listener2 existing = (Listener2) ((WeakReference) iterator.next()).get();
                if (existing == null || existing == listener) {
                    iterator.remove();
                }
            }
        }
    }

    public boolean isGlassEnabled() {
        // Glass counts as enabled only when the preference is on and animations are on.
        return enabled && !QuietTvUtils.animationsDisabled();
    }

    /**
     * A stored value of 3 stays active until a flip raises generation to 4. The result is also
     * false whenever glass is currently disabled.
     */
    public boolean isGenerationActive(int value) {
        return value == generation && isGlassEnabled();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // A null key is treated as a possible change to either glass key.
        if (key == null || "global-glass".equals(key) || "dock-glass".equals(key)) {
            boolean nextValue = readGlassSetting(preferences);
            // Writes that leave the effective value unchanged bump nothing and notify no one.
            if (nextValue != enabled) {
                enabled = nextValue;
                generation++;
                if (!nextValue) {
                    QuietTvBridge.releaseCachedBitmap();
                }
                // Live listeners are copied under the lock and called outside it, so a callback
                // can add or remove listeners without disturbing the iteration.
                ArrayList localListeners = new ArrayList();
                synchronized (listeners) {
                    Iterator iterator = listeners.iterator();
                    while (iterator.hasNext()) {
                        Listener2 listener2 = (Listener2) ((WeakReference) iterator.next()).get();
                        if (listener2 == null) {
                            iterator.remove();
                        } else {
                            localListeners.add(listener2);
                        }
                    }
                }
                int index = 0;
                int count = localListeners.size();
                while (index < count) {
                    ((Listener2) localListeners.get(index)).onEvent();
                    index++;
                }
            }
        }
    }
}
