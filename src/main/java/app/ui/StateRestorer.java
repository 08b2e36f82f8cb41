package app.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Applies a finished background load to the panel, but only if it is still the newest load.
 */
public final class StateRestorer implements Runnable {
  public final ChildModePanel owner;
  public final int sequence;
  public final ArrayList items;
  public final HashMap indexMap;
  public final HashMap metaMap;
  public final String path;
  public final long time;
  public final String label;
  public final Map extras;

  public StateRestorer(ChildModePanel owner, int sequence, ArrayList items, HashMap indexMap, HashMap metaMap, String path, long time, String label, Map extras) {
    this.owner = owner;
    this.sequence = sequence;
    this.items = items;
    this.indexMap = indexMap;
    this.metaMap = metaMap;
    this.path = path;
    this.time = time;
    this.label = label;
    this.extras = extras;
  }

  @Override
  public final void run() {
    ChildModePanel panel = this.owner;
    HashMap statusCache = panel.appStatusCache;
    HashMap settingsCache = panel.appSettingsCache;
    ArrayList apps = panel.allApps;
    done: {
      current: {
        // The result is dropped unless the panel is active and this load's sequence still equals
        // loadSerial, so an older load never overwrites a newer one.
        if (panel.active) {
          if (this.sequence == panel.loadSerial) {
            break current;
          }
        }
        break done;
      }

      panel.loading = false;
      // Each collection is cleared before refilling, so entries missing from this result do not
      // linger.
      apps.clear();
      apps.addAll(this.items);
      settingsCache.clear();
      settingsCache.putAll(this.indexMap);
      statusCache.clear();
      statusCache.putAll(this.metaMap);
      panel.dirty = true;
      String path = this.path;
      // The assignment sets loaded to true only when path is empty. Only then are the sync time,
      // label and extras stored.
      if (panel.loaded = path.isEmpty()) {
        panel.lastSyncTime = this.time;
        panel.lastAppNames = this.label;
        panel.lastAllPrefs = this.extras;
      }

      panel.refreshState();
      // A non-empty path is the load's error message, shown instead of rebuilding the app list.
      if (!path.isEmpty()) {
        panel.showError(path);
      } else {
        panel.refreshAppList();
      }
    }
  }
}
