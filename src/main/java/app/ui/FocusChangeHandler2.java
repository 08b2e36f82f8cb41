/*
 * One focus listener shared by several filter or tab rows. kind selects the target type, and value
 * is the index of the item that gained focus. Losing focus does nothing. Kinds 0 to 2 re-apply
 * their filter or source only when value differs, so refocusing the current item does no work.
 * Kinds 1 and 2 also record a focus tag built from a prefix and value, for example "child-filter-"
 * with 3.
 */
package app.ui;

import android.view.View;

import home.quiet.tv.HomeToolsActivity;

public final class FocusChangeHandler2 implements View.OnFocusChangeListener {
    public final int kind;
    public final Object target;
    public final int value;

    /**
     * The parameter order (value, kind, target) differs from the field order, so callers must pass
     * value first.
     */
    public FocusChangeHandler2(int value, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void onFocusChange(View view, boolean focused) {
        switch (kind) {
        case 0:
        AppsPanel owner = (AppsPanel) target;
        if (focused) {
            if (owner.filterIndex != value) {
                owner.filterIndex = value;
                owner.applyFilter(false);
            }
        }
            break;
        case 1:
        ChildModePanel section = (ChildModePanel) target;
        if (focused) {
            // The tag is stored before the change check, so it follows every focused item,
            // including the current one.
            section.focusTag = TagKeys.concat("child-filter-", value);
            if (section.filterMode != value) {
                section.filterMode = value;
                section.refreshAppEntries();
                section.updateDetailPanel();
            }
        }
            break;
        case 2:
        FileToolsController section2 = (FileToolsController) target;
        if (focused) {
            section2.focusKey = TagKeys
                .concat("file-source-", value);
            if (section2.sourceIndex != value) {
                section2.setSource(value);
            }
        }
            break;
        default:
        HomeToolsActivity activity = (HomeToolsActivity) target;
        if (focused) {
            // The header case calls updateSelection on every focus gain, even when the index is
            // unchanged.
            activity.headerFocused = true;
            activity.headerIndex = value;
            activity.updateSelection();
        }
            break;
        }
    }
}
