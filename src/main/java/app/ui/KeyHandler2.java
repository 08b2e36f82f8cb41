package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;

// Key listener whose behaviour is chosen by mode; owner and target are cast per mode.

public final class KeyHandler2 implements View.OnKeyListener {
	/**
	 * Selects the behaviour in onKey: 0 treats owner as a NoteController and target as an
	 * AlphaFadeView, any other value treats owner as a WallpaperScreen and target as a tile key
	 * String.
	 */
	public final int mode;
	public final Object owner;
	public final Object target;

	public KeyHandler2(Object owner, Object target, int mode) {
		this.mode = mode;
		this.owner = owner;
		this.target = target;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		switch (mode) {
			case 0: { // moves focus out of the memo text at its start or end
				NoteController memo = (NoteController) owner;
				AlphaFadeView closeButton = (AlphaFadeView) target;
				// Only key-down moves focus; key-up returns false so the text field still gets it.
				if (event.getAction() != KeyEvent.ACTION_DOWN) {
					return false;
				}
				// Focus leaves downward only when the selection end is after the last character,
				// so earlier carets keep normal cursor movement.
				if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
						&& memo.editText.getSelectionEnd() == memo.editText.length()) {
					closeButton.requestFocusFromTouch();
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_DPAD_UP
						&& memo.editText.getSelectionStart() == 0) {
					memo.closeButton.requestFocusFromTouch();
					return true;
				}
				return false;
			}
			default: { // select keys click the tile, left/right move focus to the neighbouring tile
				WallpaperScreen picker = (WallpaperScreen) owner;
				String key = (String) target;
				LinkedHashMap<String, View> views = picker.tileViews;
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
						|| keyCode == KeyEvent.KEYCODE_ENTER
						|| keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
						|| keyCode == KeyEvent.KEYCODE_BUTTON_A
						|| keyCode == KeyEvent.KEYCODE_BUTTON_SELECT) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						// Only the first down of a held key arms the highlight; auto-repeat downs
						// are still consumed.
						if (event.getRepeatCount() == 0) {
							picker.cancelLongPress();
							picker.pressedKey = key;
							picker.pressTicks = keyCode;
							picker.pressStart = event.getDownTime();
							views.get(key).setPressed(true);
							picker.handler.postDelayed(picker.clearHighlightTask,
									ViewConfiguration.getLongPressTimeout());
						}
					} else if (event.getAction() == KeyEvent.ACTION_UP) {
						// A click needs the key-up to match the tile and key code that armed it,
						// with no long press and no cancel.
						boolean shouldClick = key.equals(picker.pressedKey)
								&& keyCode == picker.pressTicks
								&& !picker.longPressed
								&& !event.isCanceled();
						// Highlight state is reset on every key-up, whether or not it clicks.
						picker.cancelLongPress();
						if (shouldClick) {
							views.get(key).performClick();
						}
					}
					return true;
				}
				if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT
						&& keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
					return false;
				}
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					picker.cancelLongPress();
					ArrayList<String> focusableKeys = picker.getFocusableKeys();
					// indexOf gives -1 for a key that is not focusable, so RIGHT lands on index 0
					// and LEFT on -2, which the range check drops.
					int nextIndex = focusableKeys.indexOf(key)
							+ (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
					if (nextIndex >= 0 && nextIndex < focusableKeys.size()) {
						views.get(focusableKeys.get(nextIndex)).requestFocus();
					}
				}
				// Left/right are always consumed, even at either end of the row.
				return true;
			}
		}
	}
}
