package sorting;

import app.ui.SourceEntry;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

/**
 * Orders results, picked by kind. Kind 1 orders TV inputs by their menu label. Kind 3 ranks
 * icon ids by their similarity score in the map, best first, with equal scores in id order. Kind 4 puts input sources whose id is in the confirmed
 * set before the others; within each group the order stays as it was (the sort is stable).
 */
public final class SmartInputSorter implements Comparator<Object> {
    public final int kind;
    public final Object values;

    public SmartInputSorter(int kind, Object values) {
        this.kind = kind;
        this.values = values;
    }

    @Override
    public int compare(Object first, Object second) {
        switch (kind) {
            case 1: {
                // TV inputs in the order of the labels the input menu shows for them.
                app.ui.InputSwitchController controller = (app.ui.InputSwitchController) values;
                return controller.labelFor((android.media.tv.TvInputInfo) first)
                        .compareTo(controller.labelFor((android.media.tv.TvInputInfo) second));
            }
            case 3: {
                Map scores = (Map) values;
                int order = Integer.compare((Integer) scores.get(second), (Integer) scores.get(first));
                return order != 0 ? order : ((String) first).compareTo((String) second);
            }
            default: {
                Collection confirmed = (Collection) values;
                boolean a = confirmed.contains(((SourceEntry) first).id);
                boolean b = confirmed.contains(((SourceEntry) second).id);
                return a == b ? 0 : a ? -1 : 1;
            }
        }
    }
}
