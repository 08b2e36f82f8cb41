/*
 * Handles remote-control keys for one of several screens, picking the branch from kind and casting
 * target to that screen's type. A mismatched kind and target pair throws ClassCastException on the
 * first key. Many branches act only on ACTION_DOWN but return true for both the down and up events
 * of the keys they claim, which keeps those keys from the view's default focus handling. Returning
 * false hands the key back to the default handling.
 */
package app.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import app.media.AboutInfo;

import java.util.ArrayList;

/** Routes TV remote key events to one of several panels, selected by {@code kind}. */
public final class KeyHandler implements View.OnKeyListener {
    /**
     * Kinds 0 to 8 select their own branches. Any other value reaches the default branch, which
     * casts target to RegionPicker.
     */
    public final int kind;
    public final Object target;

    public KeyHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * A shorthand for kind 1. The owner argument is not stored.
     */
    public KeyHandler(DesktopSettings owner, SliderControl slider) {
        this(1, slider);
    }

    @Override public final boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (kind) {
            case 0: {
                AppsPanel panel = (AppsPanel) target;
                boolean handled = false;
                // All four directions are consumed on both down and up, including right, which
                // does nothing. Focus therefore cannot leave this view by default navigation.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            ((Button) panel.filterButtons.get(panel.filterIndex)).requestFocusFromTouch();
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            panel.activity.getSelectedButton().requestFocus();
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            panel.postFocusRestore(false);
                        }
                    }
                    handled = true;
                }
                return handled;
            }
            case 1: {
                SliderControl slider = (SliderControl) target;
                ProgressClamp model = slider.valueState;
                boolean handled = true;
                // Confirm keys toggle or commit the slider, left and right step its value, and up
                // or down commits an enabled slider and then returns false so focus can move on.
                if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER
                        && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (model.enabled && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
                            // For an enabled slider, up and down events other than ACTION_DOWN are
                            // consumed without acting.
                            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                                return handled;
                            }
                            slider.commitAnimated();
                        }
                        handled = false;
                    } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        slider.start();
                        int before = model.clampedValue;
                        int direction = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
                        // Holding the key for a while doubles the step.
                        long held = event.getRepeatCount() > 0 ? event.getEventTime() - event.getDownTime() : 0L;
                        // The target goes through clampToCurrent, and the result is read back from
                        // clampedValue rather than used directly.
                        model.clampToCurrent(direction * model.step * (held >= 1200L ? 2 : 1) + before);
                        int after = model.clampedValue;
                        // The slider is adjusted and a sound plays only when the value actually
                        // changed, so pressing at a limit stays silent.
                        if (before != after) {
                            slider.adjust(after);
                            SoundEffects.playSound(0);
                        }
                    }
                } else {
                    // Only the first ACTION_DOWN acts, and held-key repeats are ignored. The
                    // release plays sound 1, and every confirm event is consumed.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        if (model.enabled) {
                            slider.commitAnimated();
                        } else {
                            slider.start();
                        }
                    }
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        SoundEffects.playSound(1);
                    }
                }
                return handled;
            }
            case 2: {
                WallpaperSettings handler = (WallpaperSettings) target;
                // Only confirm keys are claimed. apply runs once per press, and both down and up
                // are consumed.
                if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER
                        && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    handler.apply();
                }
                return true;
            }
            case 3: {
                AppManagementPanel panel = (AppManagementPanel) target;
                // Only up is claimed, and it moves focus to the selected tab button. Other keys
                // keep their default handling.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) panel.activity.getSelectedButton().requestFocus();
                    return true;
                }
                return false;
            }
            case 4: {
                AboutInfo info = (AboutInfo) target;
                // Follows the view's explicit next-focus ids, looked up inside info.content.
                // Keys with no id set fall through to default handling.
                if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
                    int nextFocusId;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        nextFocusId = view.getNextFocusLeftId();
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        nextFocusId = view.getNextFocusRightId();
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        nextFocusId = view.getNextFocusUpId();
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        nextFocusId = view.getNextFocusDownId();
                    } else {
                        nextFocusId = View.NO_ID;
                    }
                    if (nextFocusId != View.NO_ID) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            ((LinearLayout) info.content).findViewById(nextFocusId).requestFocus();
                        }
                        return true;
                    }
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() > 0) {
                    return true;
                }
                return false;
            }
            case 5: {
                GreetingDialog state = (GreetingDialog) target;
                // Confirm opens the soft keyboard for inputField. Down and up jump to the phone
                // button and the greeting toggle, and other keys are not handled.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        InputMethodManager input = (InputMethodManager) state.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        input.showSoftInput(state.inputField, InputMethodManager.SHOW_IMPLICIT);
                    }
                    return true;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { state.phoneButton.requestFocusFromTouch(); return true; }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) { state.greetingToggle.requestFocusFromTouch(); return true; }
                }
                return false;
            }
            case 6: {
                FocusTile tile = (FocusTile) target;
                BatchModePanel panel = tile.host;
                // Icons form a grid of 6 columns, and the position comes from the tile's string
                // tag through the icon adapter. Non-down events, a missing or non-string tag, or
                // an unknown position are left to default handling.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                Object tag = tile.getTag();
                if (!(tag instanceof String)) return false;
                int selected = panel.iconAdapter.findIconPosition((String) tag);
                if (selected < 0) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    // Positions 0 to 5 are the first row, so up leaves the grid toward the option
                    // buttons.
                    if (selected < 6) {
                        // From the first row, move to the enabled option button nearest horizontally.
                        int[] location = new int[2];
                        tile.getLocationOnScreen(location);
                        int tileCenter = location[0] + tile.getWidth() / 2;
                        View closest = (Button) panel.choiceButtons.get(0);
                        ArrayList options = panel.focusableViews;
                        // The distance starts at the maximum, so any enabled option is closer. If
                        // none is enabled, focus goes to the first choice button.
                        int distance = Integer.MAX_VALUE;
                        for (int index = 0; index < options.size(); index++) {
                            View option = (Button) options.get(index);
                            if (!option.isEnabled()) continue;
                            option.getLocationOnScreen(location);
                            int optionCenter = location[0] + option.getWidth() / 2;
                            int optionDistance = Math.abs(tileCenter - optionCenter);
                            if (optionDistance < distance) {
                                distance = optionDistance;
                                closest = option;
                            }
                        }
                        closest.requestFocus();
                    } else panel.focusItemAt(selected - 6);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // For example, with 14 icons, position 7 gives row 2 and 12 < 14, so focus
                    // moves to 13. Position 10 also goes to 13, the last icon. Position 12 gives
                    // 18, which is not below 14, so focus stays.
                    int row = selected / 6 + 1;
                    if (row * 6 < panel.icons.size()) panel.focusItemAt(Math.min(selected + 6, panel.icons.size() - 1));
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // Left stops at column 0, and right stops at column 5 or the last icon. The
                    // key is still consumed, so focus never leaves the grid sideways.
                    if (selected % 6 > 0) panel.focusItemAt(selected - 1);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (selected % 6 < 5 && selected + 1 < panel.icons.size()) panel.focusItemAt(selected + 1);
                    return true;
                }
                return false;
            }
            case 7: {
                QuickControlsPage page = (QuickControlsPage) target;
                // DPAD_UP to DPAD_RIGHT are consecutive Android key codes, so this range holds
                // exactly the four directions. Right is consumed without acting.
                if (keyCode < KeyEvent.KEYCODE_DPAD_UP || keyCode > KeyEvent.KEYCODE_DPAD_RIGHT)
                    return false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        page.activity.getSelectedButton().requestFocusFromTouch();
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                            || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // An empty saved focus or the quick-restore key falls back to
                        // defaultFocusKey.
                        String saved = page.defaultFocus.isEmpty()
                                || page.defaultFocus.equals("quick-restore")
                                ? page.defaultFocusKey()
                                : page.defaultFocus;
                        page.requestFocus(saved, false);
                    }
                }
                return true;
            }
            case 8: {
                LicensePage page = (LicensePage) target;
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    // Up leaves the license text for the tab button only when the text is scrolled
                    // to the top. Otherwise false lets the view scroll.
                    if (page.licenseView.getScrollY() == 0) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            page.activity.getSelectedButton().requestFocus();
                        }
                        return true;
                    }
                }
                return false;
            }
            default: {
                RegionPicker panel = (RegionPicker) target;
                boolean handled = true;
                // A confirm-key down opens the soft keyboard for the search box. Everything else,
                // including a confirm release, goes to the down-key check below.
                if ((keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER)
                        || event.getAction() != KeyEvent.ACTION_DOWN) {
                    // Down goes to the first result when it is focusable, and to clearButton
                    // otherwise.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN) {
                        (panel.resultList.getChildCount() > 0 && panel.resultList.getChildAt(0).isFocusable()
                                ? panel.resultList.getChildAt(0) : panel.clearButton).requestFocus();
                    } else {
                        // A confirm-key release and any key other than a down press are left to
                        // default handling.
                        handled = false;
                    }
                } else {
                    InputMethodManager input = (InputMethodManager) panel.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    input.showSoftInput(panel.searchBox, InputMethodManager.SHOW_IMPLICIT);
                }
                return handled;
            }
        }
    }

}
