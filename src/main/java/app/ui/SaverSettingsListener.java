/*
 * Connects settings editors to a ScreensaverPanel. Value changes and errors set or clear one of
 * five string fields by key and refresh the preview. write applies a mode change through an edit
 * and resets selection state, and read reports the configured mode.
 */
package app.ui;

import java.io.IOException;

public final class SaverSettingsListener implements EventSink, TextChannel {
  public final ScreensaverPanel owner;
  
  public SaverSettingsListener(ScreensaverPanel owner) {
    this.owner = owner;
  }
  
  /**
   * Keys are tested one by one and unknown keys change nothing, but the preview is refreshed on
   * every call. Values are stored with String.valueOf, so a null value becomes "null".
   */
  public void logEvent(Object value, String key) {
    if (key.equals("saver-content"))
      this.owner.overrideKey = String.valueOf(value); 
    if (key.equals("saver-clock-position"))
      this.owner.clockFilter = String.valueOf(value); 
    if (key.equals("saver-weather-position"))
      this.owner.positionFilter = String.valueOf(value); 
    if (key.equals("saver-analog-style"))
      this.owner.styleFilter = String.valueOf(value); 
    if (key.equals("saver-digital-layout"))
      this.owner.layoutFilter = String.valueOf(value); 
    this.owner.updatePreview();
  }
  
  /**
   * An error clears the matching field to an empty string instead of keeping the previous value.
   */
  public void logError(String key) {
    if (key.equals("saver-content"))
      this.owner.overrideKey = ""; 
    if (key.equals("saver-clock-position"))
      this.owner.clockFilter = ""; 
    if (key.equals("saver-weather-position"))
      this.owner.positionFilter = ""; 
    if (key.equals("saver-analog-style"))
      this.owner.styleFilter = ""; 
    if (key.equals("saver-digital-layout"))
      this.owner.layoutFilter = ""; 
    this.owner.updatePreview();
  }
  
  /**
   * The edit is applied first. Selection, override and the changed flag are then reset before the
   * panel, visibility and preview are refreshed, so those refreshes see the cleared state.
   */
  public void write(String text) throws IOException {
    this.owner.applyEdit(new ChildRecordAction(text, 13));
    this.owner.selectedMedia = "";
    this.owner.overrideKey = "";
    this.owner.changed = false;
    this.owner.refreshPanel();
    this.owner.refreshVisibility();
    this.owner.updatePreview();
  }
  
  /**
   * Returns the mode held in the panel's config.
   */
  public String read() {
    return this.owner.config.mode;
  }
}
