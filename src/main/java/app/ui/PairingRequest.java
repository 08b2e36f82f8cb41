/*
 * Tracks one test run through string states. A run counts as pending while PENDING or PREPARING. A
 * result is accepted only while the status is DISPATCHED_UNVERIFIED, which then moves it to
 * CONFIRMED or REJECTED. recordResult and isPending call expireIfStale first, so timeouts apply
 * before any check. The status and text fields are volatile so other threads see updates.
 */
package app.ui;

public final class PairingRequest {
  public final String testId;
  public final String runName;
  public final String sessionId;
  public final String entryId;
  public final String configKey;
  public final long createdAt;

  public volatile String status = "PENDING";
  public volatile String verdict = "";
  public volatile String result = "";
  public volatile String observer = "";
  public volatile String lastError = "";
  public volatile String lastEvent = "";
  public long dispatchedAt;

  public PairingRequest(
      String testId, String runName, String sessionId, String entryId, String configKey, long createdAt) {
    this.testId = testId;
    this.runName = runName;
    this.sessionId = sessionId;
    this.entryId = entryId;
    this.configKey = configKey;
    this.createdAt = createdAt;
  }

  public final void recordResult(
      String requestId,
      String currentEntry,
      String currentConfig,
      boolean passed,
      String source,
      String actual,
      long now) {
    expireIfStale(now);
    // Refuses a different request id, or a run that is no longer dispatched, including one that
    // expireIfStale has just expired.
    if (!testId.equals(requestId) || !"DISPATCHED_UNVERIFIED".equals(status)) {
      throw new IllegalStateException("测试已取消或过期，请重新测试");
    }
    // A result only counts while the entry and config still match the ones the test was created
    // for.
    if (!entryId.equals(currentEntry) || !configKey.equals(currentConfig)) {
      throw new IllegalStateException("入口或配置已变化，请重新测试");
    }
    if (!("user".equals(source) || "agent".equals(source))) {
      throw new IllegalArgumentException("需要实际观察来源");
    }
    // The 300 limit is checked before trimming, so surrounding whitespace counts toward it.
    if (actual == null || actual.trim().isEmpty() || actual.length() > 300) {
      throw new IllegalArgumentException("请记录实际结果，最多300字");
    }
    result = actual.trim();
    observer = source;
    status = passed ? "CONFIRMED" : "REJECTED";
  }

  public final void expireIfStale(long now) {
    // A clock reading earlier than createdAt expires the run in any status, even CONFIRMED.
    // Example: createdAt 1000, status PENDING, now 31001 gives 30001 > 30000, so EXPIRED. A
    // dispatched run instead gets 600000 counted from dispatchedAt.
    if (now < createdAt
        || (("PENDING".equals(status) || "PREPARING".equals(status))
            && now - createdAt > 30_000)
        || ("DISPATCHED_UNVERIFIED".equals(status)
            && now - dispatchedAt > 600_000)) {
      status = "EXPIRED";
    }
  }

  public final boolean isPending(long now) {
    expireIfStale(now);
    return "PENDING".equals(status) || "PREPARING".equals(status);
  }
}
