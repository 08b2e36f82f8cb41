package app.ui;

import java.util.ArrayDeque;

/**
 * Runs queued ResultCallback4 items one at a time. drain hands each item a TaskRunnable2 and stops
 * while busy is set. The draining flag makes re-entrant drain calls return at once.
 */
public final class TaskQueue {
   public final ArrayDeque<ResultCallback4> pending = new ArrayDeque();
   public boolean busy;
   public boolean draining;

   public final void drain() {
      ArrayDeque<ResultCallback4> items = this.pending;
      if (!this.draining) {
         this.draining = true;

         try {
            while(!this.busy && !items.isEmpty()) {
               // busy stays true after an item starts, so the loop only continues if the item
               // clears it synchronously.
               this.busy = true;
               boolean[] started = new boolean[]{false};
               ResultCallback4 item = (ResultCallback4)items.remove();
               item.onResult(new TaskRunnable2(this, started, 8));
            }
         } finally {
            this.draining = false;
         }

      }
   }
}
