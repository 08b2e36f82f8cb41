/*
 * Drives a local ADB connection toggle: connect starts an attempt on the executor, and reset tears
 * down the current state. Both bump attemptId and notify onStateChanged. Both methods are
 * synchronized, while status, statusText and cancelled are volatile so other threads can read them
 * without the lock.
 */
package app.ui;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import app.action.ConnectAttemptTask;
import app.core.TaskRunner;

public final class ToggleControl {
  public final CatalogStore host;
  
  public final ScheduledExecutorService executor;
  
  public final EventDispatchTask onStateChanged;
  
  public volatile boolean cancelled;
  
  public ScheduledFuture timeoutTask;
  
  /**
   * Incremented by every reset and connect; connect passes the new value to its
   * ConnectAttemptTask.
   */
  public int attemptId;
  
  public boolean connecting;
  
  /**
   * 1 after construction and after reset; connect sets it to 2 while the local ADB session is not
   * yet connected.
   */
  public volatile int status = 1;
  
  public volatile String statusText = "";
  
  public boolean usbMode;
  
  public ToggleControl(CatalogStore host, ScheduledExecutorService executor, EventDispatchTask onStateChanged) {
    this.host = host;
    this.executor = executor;
    this.onStateChanged = onStateChanged;
  }
  
  /**
   * Cancels any pending timeout without interrupting it and clears the connecting state. In USB
   * mode it then closes the session directly; otherwise it hands teardown to a TaskRunner on the
   * executor. Listeners are notified last.
   */
  public final synchronized void reset() {
    if (this.timeoutTask != null) {
      this.timeoutTask.cancel(false);
      this.timeoutTask = null;
    } 
    this.attemptId++;
    this.connecting = false;
    this.status = 1;
    this.statusText = "";
    if (this.usbMode) {
      ((AdbSession)((AdbLink)this.host.backing).session).close();
    } else {
      this.executor.execute(new TaskRunner(11, this.host));
    } 
    this.onStateChanged.run();
  }
  
  public final synchronized void connect(boolean retry) {
    // Returns at once when cancelled or already connecting, so only one attempt runs at a time.
    if (this.cancelled || this.connecting)
      return; 
    if (this.timeoutTask != null) {
      this.timeoutTask.cancel(false);
      this.timeoutTask = null;
    } 
    this.connecting = true;
    int i = ++this.attemptId;
    // Status moves to 2 and listeners are notified only when the session is not already connected.
    if (!((AdbSession)((AdbLink)this.host.backing).session).isConnected()) {
      this.status = 2;
      this.statusText = "正在连接本机 ADB";
      this.onStateChanged.run();
    } 
    this.executor.execute(new ConnectAttemptTask(this, i, retry, 1));
  }
}
