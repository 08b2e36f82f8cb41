/*
 * Lets threads wait until another thread opens a gate, using the object's own monitor. Every wait
 * loops on the opened flag, so a spurious wakeup just waits again. openGate sets the flag and
 * wakes all waiters, while closeGate only clears it, so the gate can be closed and used again.
 */
package app.core;

import android.os.SystemClock;

public final class BlockingGate {
   public boolean opened;
   public final ButtonClickListener lock;

   public BlockingGate() {
      this(ButtonClickListener.DEFAULT);
   }

   public BlockingGate(ButtonClickListener lock) {
      super();
      this.lock = lock;
   }

   public final synchronized void blockUntilOpen() throws InterruptedException {
      while(!this.opened) {
         this.lock.getClass();
         this.wait();
      }

   }

   /**
    * Keeps waiting through interrupts and sets the thread's interrupt flag again only after the
    * gate opens, so callers still see the interrupt.
    */
   public final synchronized void blockUninterruptibly() {
      boolean interrupted = false;

      while(!this.opened) {
         try {
            this.lock.getClass();
            this.wait();
         } catch (InterruptedException e) {
            interrupted = true;
         }
      }

      if (interrupted) {
         Thread.currentThread().interrupt();
      }

   }

   /**
    * Zero or negative timeouts return the flag at once. Otherwise, with now at 1000 and a timeout
    * of 500, the deadline is 1500, and each wakeup waits only for the time left.
    */
   public final synchronized boolean blockFor(long timeoutMs) {
      if (timeoutMs <= 0L) {
         return this.opened;
      } else {
         this.lock.getClass();
         long now = SystemClock.elapsedRealtime();
         long deadline = now + timeoutMs;
         // The deadline overflowed, so wait without a limit.
         if (deadline < now) {
            this.blockUninterruptibly();
         } else {
            boolean interrupted = false;

            while(!this.opened && now < deadline) {
               try {
                  this.lock.getClass();
                  this.wait(deadline - now);
               } catch (InterruptedException e) {
                  interrupted = true;
               }

               this.lock.getClass();
               now = SystemClock.elapsedRealtime();
            }

            if (interrupted) {
               Thread.currentThread().interrupt();
            }
         }

         return this.opened;
      }
   }

   public final synchronized void closeGate() {
      this.opened = false;
   }

   /**
    * Returns true only when the gate changes from closed to open; a second call returns false and
    * wakes no one.
    */
   public final synchronized boolean openGate() {
      boolean changed;
      if (this.opened) {
         changed = false;
      } else {
         this.opened = true;
         this.notifyAll();
         changed = true;
      }

      return changed;
   }
}
