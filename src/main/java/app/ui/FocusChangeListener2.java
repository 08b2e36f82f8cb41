/*
 * One focus listener class serves two cases, chosen by kind in the constructor: a group of text
 * fields, or a wallpaper picker item. The four Object fields hold different arguments in each
 * case, and onFocusChange casts them back, so each constructor must put every argument in the slot
 * its branch reads. In the field case, gaining focus records the field in a one-slot array, sets a
 * one-slot flag and marks only that field as selected. In the picker case, gaining focus selects
 * and previews the item, and losing focus may cancel a pending long press.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.Serializable;

// Focus listener shared by grouped text fields and wallpaper picker items
public final class FocusChangeListener2 implements View.OnFocusChangeListener {
    public final Object parent;
    public final Serializable value;
    public final Object source;
    public final Object state;
    /**
     * 0 selects the text-field branch; any other value falls through to the picker branch.
     */
    public final int kind;

    // Marks the focused field as selected among its neighbors
    public FocusChangeListener2(EditText[] edsArr, EditText selected, boolean[] flag, EditText[] neighbors) {
        kind = 0;
        this.state = edsArr;
        this.source = selected;
        this.parent = flag;
        this.value = neighbors;
    }

    /**
     * value is the item's key, fallback decides between a video and a still preview, and fl is the
     * item's view.
     */
    public FocusChangeListener2(WallpaperScreen state, String value, ThemeInfo fallback, FrameLayout fl) {
        this.kind = 1;
        this.state = state;
        this.value = value;
        this.source = fallback;
        this.parent = fl;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (kind) {
            case 0:
            EditText[] eds = (EditText[]) state;
            EditText selected = (EditText) source;
            boolean[] flag = (boolean[]) parent;
            EditText[] neighbors = (EditText[]) value;
            if (hasFocus) {
                eds[0] = selected;
                flag[0] = true;
                for (var other : neighbors) {
                    other.setSelected(other == selected);
                }
            }
            break;
            default:
            WallpaperScreen state = (WallpaperScreen) this.state;
            String value = (String) this.value;
            ThemeInfo fallback = (ThemeInfo) this.source;
            FrameLayout fl = (FrameLayout) this.parent;
            if (hasFocus) {
                // Moving to a different key clears applyWhenReady; focusing the same key again
                // leaves it unchanged.
                if (!value.equals(state.pickerSelected))
                    state.applyWhenReady = false;
                state.pickerSelected = value;
                if (fallback.isVideo()) {
                    state.playVideo(value, false, 0, null);
                } else {
                    state.showWallpaper(null, value, true);
                }
                state.updatePickerUi();
                // Asks the picker's scroll container to bring this item's frame into view within
                // the picker row.
                state.pickerScroll.requestChildFocus(state.pickerRow, fl);
            } else {
                // A long press is cancelled only when the item losing focus is the pressed one, so
                // focus leaving other items leaves it running.
                if (value.equals(state.pressedKey))
                    state.cancelLongPress();
            }
            break;
        }
    }
}
