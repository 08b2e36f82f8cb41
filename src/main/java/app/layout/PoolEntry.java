package app.layout;

import app.core.WallpaperState;

/**
 * 对象池条目
 */
public final class PoolEntry {

  /** 对象池，obtain() 优先从此池中取出实例 */
  public static final WallpaperState POOL = new WallpaperState(20, 11);

  /**
   * Not thread-confined here; whatever POOL guarantees about concurrent acquire applies.
   */
  public int index;
  public StreamSource first;
  public StreamSource second;

  /**
   * 从池中获取一个 PoolEntry 实例
   * 如果池为空，则创建新实例
   *
   * @return PoolEntry 实例
   */
  public static PoolEntry obtain() {
    // acquire() returns null when the pool is empty, so a new entry is built instead.
    PoolEntry entry = (PoolEntry) POOL.acquire();
    return (entry != null) ? entry : new PoolEntry();
  }
}
