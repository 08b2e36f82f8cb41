/*
 * Pairs a source node with fixed start and end times; position is the only field that changes
 * later.
 */
package app.dialog;

import app.media.SourceNode;

public final class TimedEntry {
  public long position;
  public final SourceNode source;
  public final long startTime;
  public final long endTime;

  public TimedEntry(SourceNode source, long startTime, long endTime) {
    this.source = source;
    this.startTime = startTime;
    this.endTime = endTime;
  }
}
