/*
 * Implements three callback interfaces with one object whose kind field chooses what apply
 * returns, while the two accept methods only cast their argument and dereference it. Kind 27 turns
 * a Source into the simple class name of its content, and every other kind turns a Session's info
 * entries into a one-element immutable list. The EventContext constructors set kind to a fixed
 * constant, except the two with a trailing int, which copy that int.
 */
package app.dispatch;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import app.core.ListenerEvent;
import app.core.ResultCallback;

import app.function.Mapper;

import app.media.Clock;
import app.source.Context2;
import app.media.Event;
import app.media.LoadDetails;
import app.media.Session;

import app.source.Source;

import android.media.metrics.LogSessionId;

public final class NoOpCallback implements ListenerEvent, Mapper, ResultCallback {
    public final int kind;

    public NoOpCallback(int kind) {
        this.kind = kind;
    }

    public static LogSessionId noneSessionId() {
        return LogSessionId.LOG_SESSION_ID_NONE;
    }

    @Override
    public void accept(Object evt) {
        Event event = ((Event) evt);
        // Calling getClass() dereferences the session, so a null session surfaces here as a
        // NullPointerException; nothing else happens.
        event.session.getClass();
    }

    @Override
    public Object apply(Object obj) {
        switch (kind) {
            case 27:
                return ((Source) obj).content().getClass().getSimpleName();
            default:
                Session z = ((Session) obj);
                // Lists.transform returns a lazy view, so each entry goes through the Clock only
                // when the list is read; that view becomes the single element of the returned
                // list.
                return ImmutableList.of(Lists.transform(z.info().entries, new Clock(0)));
        }
    }

    @Override
    public void accept2(Object value) {
        EventListener listener = ((EventListener) value);
        // As in accept, this only casts the value and dereferences it, so a null listener throws
        // here.
        listener.getClass();
    }

    public NoOpCallback(EventContext context) {
        kind = 1;
    }

    public NoOpCallback(EventContext context, int i) {
        kind = 13;
    }

    public NoOpCallback(EventContext context, int i, long l) {
        kind = 6;
    }

    public NoOpCallback(EventContext context, int i, long l, long l1) {
        kind = 4;
    }

    public NoOpCallback(EventContext context, long l) {
        kind = 5;
    }

    public NoOpCallback(EventContext context, long l, int i) {
        kind = 7;
    }

    public NoOpCallback(EventContext context, LoadDetails details, Context2 context2, int i) {
        kind = 0;
    }

    public NoOpCallback(EventContext context, Object o, int i) {
        kind = i;
    }

    public NoOpCallback(EventContext context, Object o, Object o1, int i) {
        kind = i;
    }

    public NoOpCallback(EventContext context, boolean z) {
        kind = 20;
    }
}
