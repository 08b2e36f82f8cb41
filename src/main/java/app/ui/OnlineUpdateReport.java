/*
 * Runnable holding one online-update event's fields; when run, it forwards them to
 * QuietTvUtils.logInstallReadback with the owner's app context, so the logging can be queued and
 * run on another thread.
 */
package app.ui;

import java.util.HashSet;

public final class OnlineUpdateReport implements Runnable {
  public final UpdateManager owner;
  
  public final String eventCategory;
  
  public final String eventName;
  
  public final String eventLabel;
  
  public final String eventParam;
  
  public final Boolean eventFlag;
  
  public final long eventValue;
  
  public final HashSet eventTags;
  
  /**
   * Parameter order differs from field order: name comes before category, and value comes before
   * tags and flag.
   */
  public OnlineUpdateReport(UpdateManager owner, String eventName, String eventCategory, String eventLabel, String eventParam, long eventValue, HashSet eventTags, Boolean eventFlag) {
    this.owner = owner;
    this.eventName = eventName;
    this.eventCategory = eventCategory;
    this.eventLabel = eventLabel;
    this.eventParam = eventParam;
    this.eventValue = eventValue;
    this.eventTags = eventTags;
    this.eventFlag = eventFlag;
  }
  
  public final void run() {
    // The "online_update" source, the -1L argument and the "readback" mode are the same for every
    // report of this type.
    QuietTvUtils.logInstallReadback(this.owner.appContext, "online_update", this.eventName, this.eventCategory, this.eventLabel, this.eventParam, this.eventValue, this.eventTags, -1L, this.eventFlag, "readback");
  }
}
