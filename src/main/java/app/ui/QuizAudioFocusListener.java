/*
 * Audio-focus listener whose callback ignores every focus change.
 */
package app.ui;

import android.media.AudioManager;

import home.quiet.tv.ChildQuizActivity;

public final class QuizAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public final void onAudioFocusChange(int focusChange) {
    }
}
