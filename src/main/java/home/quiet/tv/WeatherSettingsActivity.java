/*
 * Forwards to the desktop settings screen with the weather section selected, then finishes at
 * once. CLEAR_TOP with SINGLE_TOP brings back a settings instance that is already on the stack and
 * delivers the intent to it, instead of stacking another.
 */
package home.quiet.tv;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

public final class WeatherSettingsActivity extends ComponentActivity {
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, DesktopSettingsActivity.class)
                .putExtra("section", "weather")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }
}
