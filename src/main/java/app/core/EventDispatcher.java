/*
 * Callback that receives any object together with a SessionResult.
 */
package app.core;

import session.SessionResult;

public interface EventDispatcher {
    void dispatch(Object arg1, SessionResult arg2);
}
