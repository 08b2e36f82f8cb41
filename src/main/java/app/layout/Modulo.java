package app.layout;

/**
 * 取模跨度查询实现
 *
 * 起始偏移为 position 对 spanSize 取模，各项目跨度为 1
 */
public final class Modulo extends SpanSizeLookup {

  @Override
  public final int getSpanStartOffset(int position, int spanSize) {
    // Every item spans 1, so the offset is position mod spanSize; position 7, spanSize 3 gives 1.
    return position % spanSize;  // 取模
  }

  @Override
  public final int getSpanSize(int position) {
    return 1;  // 跨度固定为 1
  }
}
