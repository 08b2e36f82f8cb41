package app.ui;

import java.util.Locale;

/** Short stand-ins for app labels. */
public final class LabelText {
    private LabelText() {
    }

    /**
     * The letters drawn on a tile that has no icon: the first character of a Chinese label, or
     * the first letters of the first two words of another label, in upper case. "Add favorite
     * apps" gives "AF", "添加常用应用" gives "添".
     */
    public static String monogram(String label) {
        if (label == null) return "";
        String text = label.trim();
        if (text.isEmpty()) return "";
        int first = text.codePointAt(0);
        if (Character.isIdeographic(first)) return new String(Character.toChars(first));
        StringBuilder letters = new StringBuilder();
        for (String word : text.split("\\s+")) {
            if (word.isEmpty()) continue;
            letters.appendCodePoint(word.codePointAt(0));
            if (letters.codePointCount(0, letters.length()) == 2) break;
        }
        return letters.toString().toUpperCase(Locale.ROOT);
    }
}
