/*
 * Adapts three task sinks to Executor. Kind 0 posts to a Handler, kind 1 uses a HostActivity's
 * background runner, and any other kind uses an AppManagementActivity's. The target must have the
 * type its kind expects, or the cast fails.
 */
package app.dialog;

import app.ui.HostActivity;

import android.os.Handler;

import home.quiet.tv.AppManagementActivity;

import java.util.concurrent.Executor;

// Forwards tasks to a handler or to a host chosen by kind.
public final class ExecutorAdapter implements Executor {
  public final int kind;
  public final Object target;

  public ExecutorAdapter(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override public final void execute(Runnable task) {
    switch (kind) {
      case 0: ((Handler) target).post(task); break;
      case 1: ((HostActivity) target).runInBackground(task); break;
      default: ((AppManagementActivity) target).runInBackground(task); break;
    }
  }
}
