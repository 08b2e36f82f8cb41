/*
 * Handles a posted message by delivering pending results to each live subscription in the queue.
 * Iterating the copy-on-write set works on a snapshot, so subscriptions added or removed meanwhile
 * do not disturb the loop.
 */
package app.core;

import session.SessionResult;
import app.ui.ChoiceTracker;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.CopyOnWriteArraySet;

public final class MessageDispatcher implements Handler.Callback {
   public final ListenerQueue queue;

   public MessageDispatcher(ListenerQueue queue) {
      super();
      this.queue = queue;
   }

   @Override
   public final boolean handleMessage(Message message) {
      ListenerQueue queue = this.queue;

      for (Subscription subscription : (CopyOnWriteArraySet<Subscription>) queue.listeners) {
         EventDispatcher invoker = queue.invoker;
         // Takes the sink's snapshot, swaps in a fresh tracker and clears delivered before
         // dispatching, so each result is sent once.
         if (!subscription.cancelled && subscription.delivered) {
            SessionResult result = subscription.sink.snapshot();
            subscription.sink = new ChoiceTracker(3);
            subscription.delivered = false;
            invoker.dispatch(subscription.key, result);
         }

         // Stop early when another message of this kind is already pending.
         if (queue.handler.handler.hasMessages(1)) {
            break;
         }
      }

      return true;
   }
}
