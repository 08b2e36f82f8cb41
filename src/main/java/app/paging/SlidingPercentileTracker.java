/*
 * Weighted median over a sliding window. Each sample carries a value and a weight. Once total
 * weight exceeds 2000, the samples at the list's head are trimmed until it is 2000 again.
 * getMedian returns the value at which cumulative weight first reaches half the total. The list is
 * re-sorted lazily between two comparators, tracked by sortState, so alternating adds and reads
 * pay for a sort each time. Up to five removed sample objects are kept for reuse.
 */
package app.paging;

import app.maintenance.FileComparator;

import java.util.ArrayList;
import java.util.Collections;

public final class SlidingPercentileTracker {
  private static final int FREE_LIST_LIMIT = 5;
  public static final FileComparator ASCENDING_ORDER = new FileComparator(8);
  public static final FileComparator DESCENDING_ORDER = new FileComparator(9);
  /**
   * Pool of removed sample objects. Only entries below freeListSize are valid.
   */
  public final ShellSession[] recycledSamples;
  public final ArrayList samples;
  public int sampleCount;
  public int totalWeight;
  public int freeListSize;
  /**
   * -1 means neither order has been applied yet, 1 means sorted for adding, and 0 means sorted for
   * reading.
   */
  public int sortState;

  public SlidingPercentileTracker() {
    sortState = -1;
    recycledSamples = new ShellSession[FREE_LIST_LIMIT];
    samples = new ArrayList<>();
  }

  public void addSample(float value, int weight) {
    ShellSession sample;
    if (sortState != 1) {
      Collections.sort(samples, ASCENDING_ORDER);
      sortState = 1;
    }
    if (freeListSize > 0) {
      sample = recycledSamples[--freeListSize];
    } else {
      sample = new ShellSession();
    }
    // The sequence number grows with every add and wraps past Integer.MAX_VALUE.
    sample.index = sampleCount;
    sampleCount++;
    sample.weight = weight;
    sample.value = value;
    samples.add(sample);
    totalWeight += weight;
    // Example: total 2000 plus a new weight 300 gives 2300, so excess is 300. A head sample of
    // weight 200 is removed, leaving 2100. The next head of weight 500 shrinks to 400, leaving
    // exactly 2000.
    while (totalWeight > 2000) {
      int excess = totalWeight - 2000;
      ShellSession oldest = (ShellSession) samples.get(0);
      if (oldest.weight <= excess) {
        totalWeight -= oldest.weight;
        samples.remove(0);
        // When the pool already holds five objects, the removed sample is simply dropped.
        if (freeListSize < FREE_LIST_LIMIT) {
          recycledSamples[freeListSize++] = oldest;
        }
      } else {
        oldest.weight -= excess;
        totalWeight -= excess;
      }
    }
  }

  public float getMedian() {
    int seenWeight;
    if (sortState != 0) {
      Collections.sort(samples, DESCENDING_ORDER);
      sortState = 0;
    }
    // Example: weights 3, 1, 4 in list order give total 8 and target 4. Cumulative weight is 3,
    // then 4, so the second sample's value is returned.
    float targetWeight = totalWeight * 0.5F;
    seenWeight = 0;
    for (int i = 0; i < samples.size(); i++) {
      ShellSession sample = (ShellSession) samples.get(i);
      seenWeight += sample.weight;
      if (seenWeight >= targetWeight) {
        return sample.value;
      }
    }
    // Reached only when the loop never hits the target, for instance with no samples, which yields
    // NaN.
    return samples.isEmpty() ? Float.NaN : ((ShellSession) samples.get(samples.size() - 1)).value;
  }
}
