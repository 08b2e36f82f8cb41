/*
 * Mirrors one compound button into owner.selectedIds: checking it adds this listener's key and
 * unchecking it removes that key again.
 */
package app.ui;

import android.widget.CompoundButton;

public final class CheckedSetListener implements CompoundButton.OnCheckedChangeListener {
    public final QuizQuestionEditor owner;
    public final String key;

    public CheckedSetListener(QuizQuestionEditor owner, String key) {
        this.owner = owner;
        this.key = key;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) owner.selectedIds.add(key);
        else owner.selectedIds.remove(key);
    }
}
