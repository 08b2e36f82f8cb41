/*
 * Mutable holder pairing a DelegatingExecutor with a page result and an IOException, both assigned
 * by other code. Two shared LoadDelay constants differ only in their first argument.
 */
package app.paging;

import app.executor.DelegatingExecutor;
import app.loading.LoadDelay;

import java.io.IOException;

public final class PageLoadState {
  public static final LoadDelay SHORT_DELAY = new LoadDelay(2, -9223372036854775807L);
  public static final LoadDelay LONG_DELAY = new LoadDelay(3, -9223372036854775807L);
  public final DelegatingExecutor request;
  public ToggleControl pageResult;
  public IOException loadException;

  public PageLoadState(DelegatingExecutor request) {
    this.request = request;
  }

  /**
   * Looks only at pageResult. A recorded loadException does not count as a result.
   */
  public boolean hasResult() {
    return pageResult != null;
  }
}
