/*
 * Executor that hands every command straight to the wrapped ExecutorService and adds no queuing of
 * its own. It also holds a Clock exposed as taskScheduler.
 */
package app.executor;

import app.media.Clock;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class DelegatingExecutor implements Executor {

  public final Executor delegate;
  public final Clock taskScheduler;

  public DelegatingExecutor(ExecutorService delegate, Clock taskScheduler) {
    this.delegate = delegate;
    this.taskScheduler = taskScheduler;
  }

  @Override
  public void execute(Runnable command) {
    // Threading and rejection behaviour are whatever the delegate provides.
    delegate.execute(command);
  }
}
