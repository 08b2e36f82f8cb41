package ordering;

import app.ui.ChoiceItem;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Orders the rows of an icon-matching plan (kind 14): by app name in Chinese collation order,
 * then by package name, so rows with equal names keep one fixed order.
 */
public final class EditorNavigator implements Comparator<Object> {
    public final int kind;
    public final Collator collator = Collator.getInstance(Locale.CHINA);

    public EditorNavigator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        ChoiceItem a = (ChoiceItem) first;
        ChoiceItem b = (ChoiceItem) second;
        int order = collator.compare(a.name, b.name);
        return order != 0 ? order : a.packageName.compareTo(b.packageName);
    }
}
