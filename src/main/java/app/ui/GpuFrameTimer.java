/*
 * Measures GPU time for sections of a frame with timer queries and logs the results through
 * DiagnosticLog2, but only when the constructor enabled it and the query counter was usable. The
 * constructor and the other methods issue GL calls, so they need a current GL context. For each
 * pass, beginPass first collects any pending results from the previous window and may then open a
 * new sampling window. Within a window, beginQuery times successive labelled sections, and each
 * call ends the previous query. endSampling closes the last query and marks the results pending. A
 * window holds up to 8 queries; sampling stops after 16 windows or 8 logged valid samples.
 */
package app.ui;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.SystemClock;

import app.ui.TagKeys;

import java.util.Locale;

public final class GpuFrameTimer {
   public boolean enabled;
   public final String[] queryLabels = new String[8];
   public final int[] queryResult = new int[1];
   public final int[] queryIds = new int[8];
   public int frameCount;
   public boolean queryOpen;
   public String lastLabel = "";
   public int frameIndex;
   public long lastFrameNs;
   public int queryIndex;
   public boolean sampling;
   public int windowCount;
   public boolean resultPending;
   public int sampleLimit;
   public long windowStartNs;
   public int passCount;
   public String label;
   public boolean timerReady;
   public int passId;
   public int framesSinceStart;
   public long lastEventNs;

   public GpuFrameTimer(Context context) {
      boolean enabled;
      // Only debuggable builds with the diagnostics preference turned on collect GPU timings.
      if ((context.getApplicationInfo().flags & 2) != 0 && context.getSharedPreferences("wallpaper-diagnostics", 0).getBoolean("weather-gpu-timing", false)) {
         enabled = true;
      } else {
         enabled = false;
      }

      this.enabled = enabled;
      if (enabled) {
         String extensions = GLES20.glGetString(7939);
         if (extensions != null && extensions.contains("GL_EXT_disjoint_timer_query")) {
            GLES30.glGetQueryiv(35007, 34916, this.queryResult, 0);
            int error = GLES20.glGetError();
            // The counter must report at least 32 bits. Otherwise timerReady stays false, so
            // beginPass does nothing and no window ever opens.
            if (error == 0 && this.queryResult[0] >= 32) {
               GLES30.glGenQueries(this.queryIds.length, this.queryIds, 0);
               this.timerReady = true;
            } else {
               DiagnosticLog2.logInfo("wallpaper.gpu.timing", "timer query unavailable; bits=" + this.queryResult[0] + " error=" + error);
            }
         } else {
            DiagnosticLog2.logInfo("wallpaper.gpu.timing", "timer query unsupported");
         }
      }

   }

   public final void beginPass(String label, int passId) {
      if (this.timerReady) {
         if (this.resultPending) {
            int[] ids = this.queryIds;
            // Only the last query is checked first. If it is not ready, the method returns and
            // tries again on the next call, unless the window is at least 4 s old.
            GLES30.glGetQueryObjectuiv(ids[this.queryIndex - 1], 34919, this.queryResult, 0);
            if (this.queryResult[0] == 0) {
               if (SystemClock.elapsedRealtimeNanos() - this.windowStartNs >= 4000000000L) {
                  DiagnosticLog2.logInfo("wallpaper.gpu.timing", "query expired; diagnostics stopped");
                  // After an expired window the queries are deleted and timerReady is cleared, so
                  // timing stays off for the rest of this object's life.
                  this.endSampling();
                  if (this.timerReady) {
                     GLES30.glDeleteQueries(ids.length, ids, 0);
                  }

                  this.timerReady = false;
               }

               return;
            }

            GLES20.glGetIntegerv(36795, this.queryResult, 0);
            // A sample is valid only if no disjoint event was seen and the window is under 4 s
            // old.
            boolean valid = this.queryResult[0] == 0 && SystemClock.elapsedRealtimeNanos() - this.windowStartNs < 4000000000L;

            StringBuilder builder = new StringBuilder(this.label);
            builder.append(" q=");
            builder.append(this.passId);

            for (int i = 0; i < this.queryIndex; ++i) {
               GLES30.glGetQueryObjectuiv(this.queryIds[i], 34919, this.queryResult, 0);
               if (this.queryResult[0] == 0) {
                  // If an earlier query is still not ready, the partly built line is dropped and
                  // resultPending stays true, so the next call retries.
                  return;
               }

               GLES30.glGetQueryObjectuiv(this.queryIds[i], 34918, this.queryResult, 0);
               builder.append(' ');
               builder.append(this.queryLabels[i]);
               builder.append("Ms=");
               // The raw value is treated as unsigned 32-bit and divided by one million for the Ms
               // figure. For example, 2500000 gives "2.500", and an all-ones value gives 4294.967
               // rather than a negative number.
               builder.append(String.format(Locale.ROOT, "%.3f", (this.queryResult[0] & 0xffffffffL) / 1000000.0D));
            }

            // A disjoint event during the window invalidates the sample.
            GLES20.glGetIntegerv(36795, this.queryResult, 0);
            boolean notDisjoint = this.queryResult[0] == 0;

            // The non-short-circuit & evaluates both flags; the sample needs both to be true.
            valid = valid & notDisjoint;
            DiagnosticLog2.logInfo("wallpaper.gpu.pass", valid ? builder.toString() : "discarded disjoint or expired sample");
            if (valid) {
               ++passCount;
            }

            this.resultPending = false;
         }

         // New windows stop once 8 valid samples are logged or 16 windows have been opened.
         if (passCount < 8 && windowCount < 16) {
            if (this.resultPending) {
               return;
            }

            int frames = this.framesSinceStart + 1;
            this.framesSinceStart = frames;
            // framesSinceStart counts only calls that reach this point. Windows open at counts 93,
            // 124, 155 and so on, since 93 is the first multiple of 31 that is at least 90.
            if (frames >= 90 && frames % 31 == 0) {
               // The value read here is discarded. The read is made as the window starts, and the
               // disjoint state is read again when the results are collected.
               GLES20.glGetIntegerv(36795, this.queryResult, 0);
               this.sampling = true;
               this.queryIndex = 0;
               this.label = label;
               this.passId = passId;
               this.windowStartNs = SystemClock.elapsedRealtimeNanos();
               ++this.windowCount;
            }
         }
      }

   }

   /**
    * Results become pending only if at least one query was started in the window.
    */
   public final void endSampling() {
      if (this.sampling) {
         if (this.queryOpen) {
            GLES30.glEndQuery(35007);
            this.queryOpen = false;
         }

         this.sampling = false;
         boolean pending;
         if (this.queryIndex > 0) {
            pending = true;
         } else {
            pending = false;
         }

         this.resultPending = pending;
      }

   }

   public final void beginQuery(String queryLabel) {
      if (this.sampling) {
         if (this.queryOpen) {
            GLES30.glEndQuery(35007);
            this.queryOpen = false;
         }

         int index = this.queryIndex;
         int[] ids = this.queryIds;
         // Once all 8 ids are used, further calls start no query, though the open one has already
         // been ended.
         if (index != ids.length) {
            String[] labels = this.queryLabels;
            this.queryIndex = index + 1;
            labels[index] = queryLabel;
            GLES30.glBeginQuery(35007, ids[index]);
            this.queryOpen = true;
         }
      }

   }

   /**
    * Logs whenever diagnostics are enabled, even if the timer query was unusable.
    */
   public final void logEvent(String event) {
      if (this.enabled) {
         DiagnosticLog2.logInfo("wallpaper.frame.event", TagKeys.join(event, " atNs=").append(SystemClock.elapsedRealtimeNanos()).toString());
      }

   }
}
