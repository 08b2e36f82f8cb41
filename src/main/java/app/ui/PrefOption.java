package app.ui;

import android.content.SharedPreferences;

import java.io.IOException;

/**
 * Binds one appearance choice row of the desktop settings page to its "desktop-settings"
 * preference: read gives the stored value as text, write checks and saves it through
 * QuizSettingsStore.setAppearance.
 */
public final class PrefOption implements TextChannel {
    public final String key;
    public final QuizSettingsStore prefs;

    public PrefOption(String key, QuizSettingsStore prefs) {
        this.key = key;
        this.prefs = prefs;
    }

    @Override
    public String read() {
        switch (key) {
            case "quick-control-visibility": return prefs.getQuickControlVisibility();
            case "icon-size": return prefs.getIconSize();
            case "icon-shape": return prefs.getIconShape();
            case "app-title-position": return prefs.getAppTitlePosition();
            case "dock-limit": return String.valueOf(prefs.getDockInt(key));
            // The first clock style is the default for a value never saved.
            default: return ((SharedPreferences) prefs.primary).getString(key, QuizSettingsStore.clockStyles[0]);
        }
    }

    @Override
    public void write(String text) throws IOException {
        // dock-limit is stored as a number; the other choices as their text.
        prefs.setAppearance("dock-limit".equals(key) ? (Object) Integer.valueOf(text) : text, key);
    }
}
