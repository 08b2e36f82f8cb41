/*
 * Relays media events from one child source to an owner. Each callback first maps the event's
 * index and period id through resolvePair. If a mapping exists, it posts a task to the owner's
 * dispatcher that replays the event on the owner's reporter. Events whose period id matches no
 * mapping entry are dropped silently. The task class and the kind code chosen in each callback
 * decide which reporter method runs.
 */
package app.action;

import android.util.Pair;

import java.io.IOException;

/**
 * Forwards media events after mapping the index and period id into the owning source's space.
 */
public final class MediaEventForwarder implements M.H_2, I.e_2 {

    public MediaEventForwarder(AnswerRecord owner, MediaMapping mediaMapping) {
        this.listener = owner;
        this.mapping = mediaMapping;
    }

    /**
     * Returns null when a non-null period id matches no entry by its d field. On a match, the
     * period id is rebuilt with (mapping.key, original a) as its new key. A null period id is
     * passed through unchanged. In every returned pair the index is shifted by mapping.offset, so
     * index 2 with offset 5 becomes 7.
     */
    public final Pair resolvePair(int index, M.B_2 mediaPeriodId) {
        MediaMapping mapping = this.mapping;
        if (mediaPeriodId != null) {
            int i = 0;
            while (true) {
                if (i >= mapping.entries.size()) {
                    mediaPeriodId = null;
                    break;
                }
                if (((M.B_2) mapping.entries.get(i)).d == mediaPeriodId.d) {
                    mediaPeriodId = mediaPeriodId.a(Pair.create(mapping.key, mediaPeriodId.a));
                    break;
                }
                i++;
            }
            if (mediaPeriodId == null) {
                return null;
            }
        }
        return Pair.create(index + mapping.offset, mediaPeriodId);
    }

    /**
     * All five callbacks follow the same pattern and differ only in the task they post, so a
     * dropped mapping drops every kind of event alike.
     */
    @Override
    public final void d(int i, M.B_2 mediaPeriodId, M.x_2 context2) {
        Pair pairResolvePair = resolvePair(i, mediaPeriodId);
        if (pairResolvePair != null) {
            ((B.E_2) this.listener.dispatcher).c(new DispatchTask(this, pairResolvePair, context2, 1));
        }
    }

    /**
     * Load errors are posted as BackupExportTask kind 0, which calls the reporter's g with the
     * exception and flag unchanged.
     */
    @Override
    public final void g(int i, M.B_2 mediaPeriodId, M.s_2 sink, M.x_2 context2, IOException app, boolean z) {
        Pair pairResolvePair = resolvePair(i, mediaPeriodId);
        if (pairResolvePair != null) {
            ((B.E_2) this.listener.dispatcher).c(new BackupExportTask(this, pairResolvePair, sink, context2, app, z));
        }
    }

    @Override
    public final void k(int i, M.B_2 mediaPeriodId, M.s_2 sink, M.x_2 context2, int m) {
        Pair pairResolvePair = resolvePair(i, mediaPeriodId);
        if (pairResolvePair != null) {
            ((B.E_2) this.listener.dispatcher).c(new WorkTask(this, pairResolvePair, sink, context2, m, 0));
        }
    }

    @Override
    public final void s(int i, M.B_2 mediaPeriodId, M.s_2 sink, M.x_2 context2) {
        Pair pairResolvePair = resolvePair(i, mediaPeriodId);
        if (pairResolvePair != null) {
            ((B.E_2) this.listener.dispatcher).c(new ResultMessage(this, pairResolvePair, sink, context2, 1));
        }
    }

    @Override
    public final void z(int i, M.B_2 mediaPeriodId, M.s_2 sink, M.x_2 context2) {
        Pair pairResolvePair = resolvePair(i, mediaPeriodId);
        if (pairResolvePair != null) {
            ((B.E_2) this.listener.dispatcher).c(new ResultMessage(this, pairResolvePair, sink, context2, 0));
        }
    }

    public final AnswerRecord listener;
    public final MediaMapping mapping;
}
