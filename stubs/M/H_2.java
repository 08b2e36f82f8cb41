package M;

import java.io.IOException;

/**
 * Stand-in for media3's MediaSourceEventListener (minified M.H_2): d downstream format changed,
 * k load started, s load completed, z load canceled, g load error. All default to nothing.
 */
public interface H_2 {
    default void d(int windowIndex, B_2 mediaPeriodId, x_2 mediaLoadData) {}

    default void k(int windowIndex, B_2 mediaPeriodId, s_2 loadEventInfo, x_2 mediaLoadData, int retryCount) {}

    default void s(int windowIndex, B_2 mediaPeriodId, s_2 loadEventInfo, x_2 mediaLoadData) {}

    default void z(int windowIndex, B_2 mediaPeriodId, s_2 loadEventInfo, x_2 mediaLoadData) {}

    default void g(int windowIndex, B_2 mediaPeriodId, s_2 loadEventInfo, x_2 mediaLoadData, IOException error, boolean wasCanceled) {}
}
