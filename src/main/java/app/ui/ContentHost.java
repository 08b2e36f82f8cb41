/*
 * Interface for a host of quick-panel content: readiness, content swapping, clearing and a blurred
 * dialog background.
 */
package app.ui;

import android.view.View;

public interface ContentHost {
    TimedList getPanel();
    boolean isReady();
    void replaceContent(ResultConsumer listener, ResultConsumer action);
    void quickContentReady(View view);
    void clear();
    BlurredBackgroundDrawable createDialog(QuickPanelView host);
}
