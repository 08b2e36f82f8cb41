/*
 * Handles a tap on one of several choices, with mode choosing the target: 0 marks a quiz editor's
 * answer, 1 picks an answer in a quiz panel, and any other value runs an input menu action. target
 * and data are cast to the type each mode expects, so a mismatch throws ClassCastException.
 */
package app.ui;

import android.view.View;
import android.widget.RadioButton;

public final class SelectionClickListener2 implements View.OnClickListener {
    public final int mode;
    public final Object target;
    public final int index;
    public final Object data;


    public SelectionClickListener2(Object target, int index, Object data, int mode) {
        this.mode = mode;
        this.target = target;
        this.index = index;
        this.data = data;
    }

    @Override
    public void onClick(View view) {

        switch (mode) {
            case 0:
                QuizQuestionEditor editor = (QuizQuestionEditor) target;
                RadioButton[] buttons = (RadioButton[]) data;
                editor.answer = index;
                // Checks only the tapped button among the first four so one stays checked; data
                // needs at least four entries.
                for (int i = 0; i < 4; i++) buttons[i].setChecked(i == index);

                return;
                
            case 1:
                QuizPanelView panel = (QuizPanelView) target;
                View[] options = (View[]) data;
                panel.selectedIndex = index;
                for (int i = 0; i < 4; i++) {
                    // Each option is redrawn so its selected look updates; the pick then enables
                    // the confirm button.
                    options[i].setSelected(i == index);
                    options[i].invalidate();
                }
                panel.confirmButton.setEnabled(true);
                return;
                
            default:
                InputSwitchController controller = (InputSwitchController) target;
                Runnable action = (Runnable) data;
                DiagnosticLog2.logInfo("input.menu.select", "index=" + index);
                // The menu is reset before the action runs, and the select key is reported
                // afterwards.
                controller.activity.menu.reset();
                action.run();
                KeyTracker.reportSelectKey();
        }
    }
}
