/*
 * Checks whether a device profile can serve the current pairing request and hands the outcome to
 * host.postResult. dispatch() first confirms under the host lock that the session is still
 * host.request and in "DISPATCHING"; if not, it only posts the callback. An unsupported
 * TvInputLauncher with fallbackUsed triggers a mode 1 task on host.executor, kept in
 * host.searchTask. That task resolves a channel and posts a mode 2 task to host.handler, which
 * checks the session again and reports. session.lastError carries the error text through each
 * step.
 */
package app.ui;

import android.content.Context;

import app.core.StatusCodes;

// Mode 0 dispatches on the main thread, mode 1 resolves the launcher channel in the background,
// mode 2 reports the result of that lookup back on the main thread.
public final class DispatchTask3 implements Runnable {
   public final int mode;
   public final InputPairingManager host;
   public final PairingRequest session;
   public final DispatchRunnable callback;
   public final DeviceProfile provider;
   public final Context context;

   public DispatchTask3(InputPairingManager host, PairingRequest session, DispatchRunnable callback, DeviceProfile provider, Context context, int mode) {
      this.mode = mode;
      this.host = host;
      this.session = session;
      this.callback = callback;
      this.provider = provider;
      this.context = context;
   }

   /**
    * Always builds a mode 1 task; dispatch() uses it for the background lookup.
    */
   public DispatchTask3(InputPairingManager host, Context context, DeviceProfile provider, PairingRequest session, DispatchRunnable callback) {
      this.mode = 1;
      this.host = host;
      this.context = context;
      this.provider = provider;
      this.session = session;
      this.callback = callback;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0:
            this.dispatch();
            return;
         case 1: {
            InputPairingManager host = this.host;
            Context context = this.context;
            DeviceProfile provider = this.provider;
            PairingRequest session = this.session;
            DispatchRunnable callback = this.callback;
            TvInputLauncher launcher;

            try {
               Context applicationContext = context.getApplicationContext();
               // The cast holds because dispatch() only schedules this task for a TvInputLauncher
               // provider.
               launcher = ((TvInputLauncher) provider).resolveChannel(applicationContext);
            } catch (Exception e) {
               session.lastError = "CHANNEL_QUERY_FAILED";
               launcher = null;
            }

            // The resolved launcher, or null, becomes the provider of the mode 2 task.
            host.handler.post(new DispatchTask3(host, session, callback, launcher, context, 2));
            return;
         }
         default: {
            InputPairingManager host = this.host;
            PairingRequest session = this.session;
            DispatchRunnable callback = this.callback;
            DeviceProfile provider = this.provider;
            Context context = this.context;
            synchronized (host) {
               // The session may have been replaced or moved on while the lookup ran. In that case
               // only the callback runs, directly, because this task is already on the handler.
               if (host.request != session || !"DISPATCHING".equals(session.status)) {
                  callback.run();
                  return;
               }
            }

            boolean supported;
            // A provider counts as supported only if it is both enabled and supported for this
            // context.
            if (provider != null && provider.isEnabled(context) && provider.isSupported(context)) {
               supported = true;
            } else {
               supported = false;
            }

            // Unlike dispatch(), this overwrites lastError whenever the provider is non-null. With
            // a null provider the earlier CHANNEL_QUERY_FAILED stays.
            if (!supported && provider != null) {
               String error;
               if (provider instanceof TvInputLauncher) {
                  error = StatusCodes.getPermissionName(((TvInputLauncher) provider).status);
               } else {
                  error = "";
               }

               session.lastError = error;
            }

            host.postResult(session, supported, callback);
            return;
         }
      }
   }

   private final void dispatch() {
      InputPairingManager host = this.host;
      PairingRequest session = this.session;
      DispatchRunnable callback = this.callback;
      DeviceProfile provider = this.provider;
      Context context = this.context;
      synchronized (host) {
         if (host.request != session || !"DISPATCHING".equals(session.status)) {
            host.handler.post(callback);
            return;
         }
      }

      // provider must be non-null here, since isSupported is called on it without a check.
      boolean supported = provider.isSupported(context);
      if (!supported && provider instanceof TvInputLauncher && ((TvInputLauncher) provider).fallbackUsed) {
         // Resolve the channel off the main thread and report back through mode 2.
         host.searchTask = host.executor.submit(new DispatchTask3(host, context, provider, session, callback));
         return;
      }

      // An error already recorded on the session is kept; only an empty lastError is filled in.
      if (!supported && session.lastError.isEmpty()) {
         String error;
         if (provider instanceof TvInputLauncher) {
            error = StatusCodes.getPermissionName(((TvInputLauncher) provider).status);
         } else {
            error = "";
         }

         session.lastError = error;
      }

      host.postResult(session, supported, callback);
   }
}
