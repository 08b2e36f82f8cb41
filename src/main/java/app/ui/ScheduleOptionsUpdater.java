/*
 * Refreshes a schedule options dialog from the current rule and two flag arrays, then rebuilds its
 * D-pad focus paths. run highlights the mode, repeat, week and duration buttons that match the
 * rule, shows or hides the rows that depend on them, and sets the summary and hint text. It then
 * stacks the active button rows top to bottom and links each button's up, down, left and right
 * targets, ending the last row at the input fields or navigators. Finally it wires the footer
 * buttons and the close button. Everything is recomputed on each run, so it can be posted again
 * after any state change.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class ScheduleOptionsUpdater implements Runnable {
    public final ChildModePanel panelContext;
    public final ArrayList<Button> modeButtons;
    public final String[] modeLabels;
    public final ChildModeRule scheduleState;
    public final LinearLayout modeRow;
    public final LinearLayout repeatRow;
    /**
     * Only element 0 is read: when true, repeatRow is shown, repeat button 3 is highlighted and,
     * in mode 2, weekButtons join the focus rows.
     */
    public final boolean[] repeatFlags;
    public final ArrayList<Button> repeatButtons;
    public final String[] repeatLabels;
    public final ArrayList<Button> weekButtons;
    public final LinearLayout weekRow;
    public final TextView summaryText;
    public final View modeHint;
    public final LinearLayout durationRow;
    /**
     * Only element 0 is read: with a limited rule it shows durationRow, highlights duration button
     * 3 and sends focus from the last row to firstField.
     */
    public final boolean[] durationFlags;
    public final LinearLayout durationContainer;
    public final ArrayList<Button> durationButtons;
    public final String[] durationLabels;
    public final LinearLayout timeRow;
    public final TextView hintText;
    /**
     * Supplies the footer button row and the close button used as focus ends.
     */
    public final PromptDialog layoutRefs;
    public final EditText firstField;
    public final AlphaFadeView firstNavigator;
    public final AlphaFadeView secondNavigator;
    public final EditText secondField;

    public ScheduleOptionsUpdater(ChildModePanel panelContext, ArrayList<Button> modeButtons, String[] modeLabels, ChildModeRule scheduleState, LinearLayout modeRow, LinearLayout repeatRow, boolean[] repeatFlags, ArrayList<Button> repeatButtons, String[] repeatLabels, ArrayList<Button> weekButtons, LinearLayout weekRow, TextView summaryText, View modeHint, LinearLayout durationRow, boolean[] durationFlags, LinearLayout durationContainer, ArrayList<Button> durationButtons, String[] durationLabels, LinearLayout timeRow, TextView hintText, PromptDialog layoutRefs, EditText firstField, AlphaFadeView firstNavigator, AlphaFadeView secondNavigator, EditText secondField) {
        this.panelContext = panelContext;
        this.modeButtons = modeButtons;
        this.modeLabels = modeLabels;
        this.scheduleState = scheduleState;
        this.modeRow = modeRow;
        this.repeatRow = repeatRow;
        this.repeatFlags = repeatFlags;
        this.repeatButtons = repeatButtons;
        this.repeatLabels = repeatLabels;
        this.weekButtons = weekButtons;
        this.weekRow = weekRow;
        this.summaryText = summaryText;
        this.modeHint = modeHint;
        this.durationRow = durationRow;
        this.durationFlags = durationFlags;
        this.durationContainer = durationContainer;
        this.durationButtons = durationButtons;
        this.durationLabels = durationLabels;
        this.timeRow = timeRow;
        this.hintText = hintText;
        this.layoutRefs = layoutRefs;
        this.firstField = firstField;
        this.firstNavigator = firstNavigator;
        this.secondNavigator = secondNavigator;
        this.secondField = secondField;
    }

    @Override
    public final void run() {
        PromptDialog dialog = this.layoutRefs;
        ViewGroup footer = dialog.buttonRow;
        View close = dialog.closeButton;
        for (int i = 0; i < this.modeButtons.size(); i = i + 1) {
            // A mode button is highlighted only when its index equals the rule's mode; modeLabels
            // must be at least as long as modeButtons.
            this.panelContext.uiStyle.setKeyLabel(this.modeButtons.get(i), this.modeLabels[i], this.scheduleState.mode == i);
        }
        this.modeRow.setVisibility(this.scheduleState.mode == 2 ? View.VISIBLE : View.GONE);
        this.repeatRow.setVisibility(this.repeatFlags[0] ? View.VISIBLE : View.GONE);
        for (int i = 0; i < this.repeatButtons.size(); i = i + 1) {
            boolean customDays = this.repeatFlags[0];
            // Index 3 stands for the custom choice; indexes 0 to 2 are highlighted only when
            // custom is off and the mask equals 127 (bits 0–6), 31 (bits 0–4) or 96 (bits 5–6).
            this.panelContext.uiStyle.setKeyLabel(this.repeatButtons.get(i), this.repeatLabels[i], i == 3 ? customDays : !customDays && this.scheduleState.weekdayMask == new int[]{127, 31, 96}[i]);
        }
        for (int i = 0; i < this.weekButtons.size(); i = i + 1) {
            Button dayButton = this.weekButtons.get(i);
            // Bit i of weekdayMask selects button i, e.g. a mask of 31 selects buttons 0 to 4.
            boolean selected = (this.scheduleState.weekdayMask & (1 << i)) != 0;
            // The label is a fixed first character plus the i-th character of a seven-character
            // string, so there can be no more than seven week buttons.
            String day = "\u5468" + "\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u65e5".charAt(i);
            this.panelContext.uiStyle.setKeyLabel(dayButton, day, selected);
            // The content description adds one of two fixed suffixes, so accessibility output
            // reflects the selection.
            dayButton.setContentDescription(day + (selected ? "  \u5df2\u9009" : "  \u672a\u9009"));
        }
        this.weekRow.setVisibility(this.scheduleState.isLimited() ? View.VISIBLE : View.GONE);
        this.summaryText.setText(this.scheduleState.mode == 2 ? "\u6bcf\u65e5\u53ef\u7528" : "\u672c\u6b21\u53ef\u7528");
        this.modeHint.setVisibility(this.scheduleState.mode == 2 ? View.VISIBLE : View.GONE);
        this.durationRow.setVisibility(this.scheduleState.isLimited() && this.durationFlags[0] ? View.VISIBLE : View.GONE);
        // The container simply mirrors the row's visibility.
        this.durationContainer.setVisibility(this.durationRow.getVisibility());
        for (int i = 0; i < this.durationButtons.size(); i = i + 1) {
            boolean customDuration = this.durationFlags[0];
            // limitMillis is turned into whole minutes and compared with 30, 60 and 120, e.g.
            // 3,600,000 ms gives 60 and highlights button 1; 90,000 ms truncates to 1 and matches
            // none.
            this.panelContext.uiStyle.setKeyLabel(this.durationButtons.get(i), this.durationLabels[i], i == 3 ? customDuration : !customDuration && this.scheduleState.limitMillis / 60000L == new int[]{30, 60, 120}[i]);
        }
        this.timeRow.setVisibility(this.scheduleState.isLimited() ? View.VISIBLE : View.GONE);
        // Translucent white (0x73FFFFFF)
        this.hintText.setTextColor(1946157055);
        this.hintText.setText(this.scheduleState.mode == 2 ? "\u9009\u4e2d\u65e5\u671f\u81ea\u52a8\u6062\u590d\u989d\u5ea6\uff0c\u672a\u9009\u65e5\u671f\u4e0d\u53ef\u4f7f\u7528" : "\u9000\u51fa\u540e\u4fdd\u7559\u5269\u4f59\u65f6\u95f4\uff0c\u7528\u5b8c\u9700\u5bb6\u957f\u6388\u6743");
        // Visible button rows, top to bottom, used to wire D-pad focus navigation.
        java.util.ArrayList<java.util.ArrayList<Button>> rows = new java.util.ArrayList<>();
        rows.add(this.modeButtons);
        // Repeat and week rows enter the focus order only in mode 2; the duration row only when
        // the rule is limited.
        if (this.scheduleState.mode == 2) {
            rows.add(this.repeatButtons);
            if (this.repeatFlags[0]) {
                rows.add(this.weekButtons);
            }
        }
        if (this.scheduleState.isLimited()) {
            rows.add(this.durationButtons);
        }
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex = rowIndex + 1) {
            for (int columnIndex = 0; columnIndex < rows.get(rowIndex).size(); columnIndex = columnIndex + 1) {
                final Button button = (Button) rows.get(rowIndex).get(columnIndex);
                // Up goes to the close button from the first row, otherwise to the same column in
                // the row above, clamped to that row's last index, e.g. column 3 over a
                // three-button row goes to index 2.
                final View previous = rowIndex == 0 ? close : (View) rows.get(rowIndex - 1).get(Math.min(columnIndex, rows.get(rowIndex - 1).size() - 1));
                // Down uses the same clamp for the row below; from the last row it goes to
                // firstField when the duration row is visible, else to firstNavigator from column
                // 0 and to secondNavigator from other columns.
                final View next = rowIndex + 1 < rows.size() ? rows.get(rowIndex + 1).get(Math.min(columnIndex, rows.get(rowIndex + 1).size() - 1)) : (this.durationRow.getVisibility() == View.VISIBLE ? this.firstField : (columnIndex == 0 ? this.firstNavigator : this.secondNavigator));
                button.setNextFocusUpId(previous.getId());
                button.setNextFocusDownId(next.getId());
                // Left and right are clamped to the row ends, so edge buttons point to themselves.
                button.setNextFocusLeftId((rows.get(rowIndex).get(Math.max(0, columnIndex - 1))).getId());
                button.setNextFocusRightId(rows.get(rowIndex).get(Math.min(rows.get(rowIndex).size() - 1, columnIndex + 1)).getId());
                button.setOnKeyListener(new DpadFocusListener(previous, next, rows, rowIndex, columnIndex));
            }
        }
        // Both fields point up to duration button 3 whatever is visible, so durationButtons needs
        // at least four entries.
        this.firstField.setNextFocusUpId(this.durationButtons.get(3).getId());
        this.secondField.setNextFocusUpId(this.durationButtons.get(3).getId());
        for (int bottomIndex = 0; bottomIndex < footer.getChildCount(); bottomIndex = bottomIndex + 1) {
            View bottomButton = footer.getChildAt(bottomIndex);
            int upId;
            if (this.durationRow.getVisibility() == View.VISIBLE) {
                // With the duration row visible, up targets come from the Button array stored as
                // the container's tag: index 9 for the first footer child and index 11 for the
                // rest.
                upId = ((Button[]) this.durationContainer.getTag())[bottomIndex == 0 ? 9 : 11].getId();
            } else {
                // Otherwise they use the last focus row: columns 0 and 3 when limited, else the
                // column at the current mode index.
                upId = rows.get(rows.size() - 1).get(this.scheduleState.isLimited() ? bottomIndex == 0 ? 0 : 3 : this.scheduleState.mode).getId();
            }
            bottomButton.setNextFocusUpId(upId);
            bottomButton.setNextFocusLeftId(this.firstNavigator.getId());
            bottomButton.setNextFocusRightId(this.secondNavigator.getId());
            // Down points to the button itself, so pressing down on the footer keeps focus there.
            bottomButton.setNextFocusDownId(bottomButton.getId());
        }
        // Close leads down to the selected mode button, matching the up link from the first row.
        close.setNextFocusDownId(this.modeButtons.get(this.scheduleState.mode).getId());
    }
}
