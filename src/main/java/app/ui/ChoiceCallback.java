/*
 * Callback that receives a choice as two strings and a flag.
 */
package app.ui;

public interface ChoiceCallback {
    void onChoice(String str, String str2, boolean z);
}
