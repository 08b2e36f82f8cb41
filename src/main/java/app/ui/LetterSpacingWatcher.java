/*
 * Restyles an EditText after every edit: when the text is empty it uses no letter spacing and a
 * 19.2 base size, otherwise 0.2 spacing and a 23.04 size (1.2 × 19.2). Each size is passed through
 * DeviceRules.scale and applied in pixels.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

public final class LetterSpacingWatcher implements TextWatcher {
public final EditText editText;
public final DeviceRules scale;

public LetterSpacingWatcher(EditText editText, DeviceRules scale) {
    this.editText = editText;
    this.scale = scale;
}

@Override
public void beforeTextChanged(CharSequence source, int start, int count, int after)
{
}

@Override
public void onTextChanged(CharSequence source, int start, int before, int count) {
}

@Override
public void afterTextChanged(Editable value) {
    TextView view = editText;
    view.setLetterSpacing(value.length() == 0 ? 0.0f : 0.2f);
    float textSize = value.length() == 0 ? 19.2f : 23.04f;
    // Unit 0 is pixels
    view.setTextSize(0, scale.scale(textSize));
}
}
