/*
 * Builds a media library panel in a column container: a filter row that switches between image and
 * video entries, an import button, a two-column grid of cards for the catalog entries of the
 * chosen type, and an info line for the selected entry. rebuild redraws everything from the
 * catalog and bumps a generation counter that is handed to thumbnail loads on a single-thread
 * executor, so loads from older builds can be told apart. Cards and labels are found again through
 * string tags built from tagPrefix, which updateInfo, refreshLabels, updateSelection and
 * postCardTask all rely on. saveState and restoreState carry the type filter and any open removal
 * dialog across recreation, and release stops further work.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.core.TaskRunner;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MediaLibraryPanel {
  public final HostActivity context;
  public final String target;
  public final String targetLabel;
  public final String tagPrefix;
  public final MediaImportDialog mediaStore;
  public final ChildLink selectionSource;
  public final Runnable onRefreshed;
  public final LinearLayout container;
  public final WallpaperStore libraryManager;
  /**
   * One worker thread, so thumbnail tasks run one at a time in the order cards were added; release
   * shuts it down.
   */
  public final ExecutorService thumbExecutor = Executors.newSingleThreadExecutor();

  /**
   * Uses the same values as the filter buttons' tags and restoreState's default.
   */
  public String libraryType = "image";
  public boolean released;
  /**
   * Incremented by every rebuild and by release; each thumbnail task gets the value of the build
   * that queued it.
   */
  public int generation;
  public SheetDialog removeDialog;
  /**
   * Id of the entry whose removal dialog is open; saveState stores it only while removeDialog is
   * non-null.
   */
  public String removeId = "";
  /**
   * Cleared each time a removal dialog is opened.
   */
  public boolean confirmPending;

  public MediaLibraryPanel(HostActivity context, String target, MediaImportDialog mediaStore,
      ChildLink selectionSource, Runnable onRefreshed) {
    this.context = context;
    this.target = target;
    // Any target other than "screensaver" is treated as wallpaper for both the label and the tag
    // prefix.
    targetLabel = target.equals("screensaver") ? "屏保" : "壁纸";
    tagPrefix = target.equals("screensaver") ? "saver-media-" : "wall-media-";
    this.mediaStore = mediaStore;
    this.selectionSource = selectionSource;
    this.onRefreshed = onRefreshed;
    libraryManager = WallpaperStore.getInstance(context);
    container = context.createColumn();
  }

  /**
   * Does nothing when the type is already shown. Otherwise it rebuilds and then finds the new
   * filter button by the tag rebuild gave it, because rebuild discarded the previously focused
   * view.
   */
  public final void selectLibraryType(String type) {
    if (!libraryType.equals(type)) {
      libraryType = type;
      rebuild();
      View button = container.findViewWithTag(target + "-library-type-" + type);
      if (button != null) {
        button.requestFocusFromTouch();
      }
    }
  }

  public final void rebuild() {
    // The new generation is taken first, so tasks queued by earlier builds carry a smaller number
    // than the current one.
    int currentGeneration = ++generation;
    LinearLayout layout = container;
    layout.removeAllViews();
    layout.setPadding(toPixels(10.24f), toPixels(10.24f), toPixels(10.24f), toPixels(10.24f));

    ViewGroup filterRow = context.createRow();
    String[] types = new String[] {"image", "video"};
    for (int i = 0; i < types.length; i++) {
      String type = types[i];
      String label = context.selectByMode(type.equals("image") ? "图片" : "视频",
          type.equals("image") ? "Images" : "Videos");
      TaskDispatcher task = new TaskDispatcher(this, type, 17);
      AlphaFadeView button = createButton(label, task);
      button.setTag(target + "-library-type-" + type);
      button.setOnFocusChangeListener(new FocusDispatcher(this, type, 8));
      // Only the button matching libraryType is drawn as selected.
      button.setSelected(Objects.equals(libraryType, type));
      LinearLayout.LayoutParams params =
          new LinearLayout.LayoutParams(-2, toPixels(33.28f));
      // Only buttons after the first get a left gap.
      if (filterRow.getChildCount() > 0) {
        params.leftMargin = toPixels(8.32f);
      }
      filterRow.addView(button, params);
    }
    // A zero-width spacer with weight 1 takes the free space and pushes the import button to the
    // right end of the row.
    filterRow.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
    String importLabel = context.selectByMode(target.equals("wallpaper") ? "上传壁纸" : "导入素材",
        target.equals("wallpaper") ? "Upload wallpaper" : "Import media");
    TaskRunner importTask = new TaskRunner(20, this);
    filterRow.addView(createButton(importLabel, importTask),
        new LinearLayout.LayoutParams(-2, toPixels(33.28f)));
    layout.addView(filterRow);
    layout.addView(new View(context),
        new LinearLayout.LayoutParams(-1, toPixels(8.32f)));

    WallpaperCatalog catalog = libraryManager.copyCatalog();
    ArrayList<ThemeInfo> entries = new ArrayList<>();
    for (ThemeInfo entry : catalog.allEntries()) {
      // The "daily" entry is always skipped, and "default" is skipped only for the wallpaper
      // target.
      if ("daily".equals(entry.themeId)
          || "wallpaper".equals(target) && "default".equals(entry.themeId)) {
        continue;
      }
      // Keeps an entry only when isVideo matches the filter: with libraryType "video", an image
      // entry is dropped.
      if (entry.isVideo() != Objects.equals(libraryType, "video")) {
        continue;
      }
      entries.add(entry);
    }

    ViewGroup row = null;
    for (int i = 0; i < entries.size(); i++) {
      ThemeInfo entry = entries.get(i);
      // Even indexes open a new row, so entries 0 and 1 share the first row and 2 and 3 the
      // second; every row after the first gets a top margin.
      if (i % 2 == 0) {
        row = context.createRow();
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        if (i > 0) {
          rowParams.topMargin = toPixels(8.32f);
        }
        layout.addView(row, rowParams);
      }
      LinearLayout card = context.createColumn();
      card.setPadding(toPixels(3.84f), toPixels(3.84f), toPixels(3.84f), toPixels(3.84f));
      card.setFocusable(true);
      card.setFocusableInTouchMode(true);
      card.setClickable(true);
      card.setContentDescription(context.selectByMode(
          targetLabel.equals("屏保") ? "应用屏保：" : "应用壁纸：",
          targetLabel.equals("屏保") ? "Apply screensaver: " : "Apply wallpaper: ")
          + entry.getDisplayName(context.isPrimaryPage()));
      card.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
      String entryId = entry.themeId;
      card.setTag(tagPrefix + entryId);
      card.setId(View.generateViewId());
      // A card is selected when its id equals the selection source's label, the same test
      // updateSelection applies later.
      card.setSelected(Objects.equals(entryId, selectionSource.getLabel()));
      card.setBackgroundDrawable(new RoundedDrawable(context.uiScale, 7.68f, 7.68f,
          234881023, 536870911, false, false));
      card.setOnTouchListener(new ClickTouchListener(card));

      AspectImageView thumbView = new AspectImageView(context, 1);
      thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      thumbView.setTag(tagPrefix + "art-" + entryId);
      thumbView.setBackgroundColor(-16777216);
      card.addView(thumbView,
          new LinearLayout.LayoutParams(-1, -2));
      TextView labelView = createText(entry.getDisplayName(context.isPrimaryPage()), 13.44f);
      labelView.setTag(tagPrefix + "title-" + entryId);
      labelView.setSingleLine();
      labelView.setEllipsize(TextUtils.TruncateAt.END);
      labelView.setTextColor(RoundedDrawable.buildStateList(-1));
      // The title takes its state from the card, so the state-list text color follows the card's
      // selected or focused state.
      labelView.setDuplicateParentStateEnabled(true);
      labelView.setPadding(toPixels(3.2f), toPixels(5.76f), toPixels(3.2f), toPixels(5.76f));
      card.addView(labelView,
          new LinearLayout.LayoutParams(-1, -2));

      LinearLayout.LayoutParams cardParams =
          new LinearLayout.LayoutParams(0, -2, 1);
      // The second card in a row gets the gap between the two columns.
      if (i % 2 == 1) {
        cardParams.leftMargin = toPixels(8.32f);
      }
      row.addView(card, cardParams);
      card.setOnClickListener(new ClickDispatcher(this, entry, 2));
      // A long press is wired only for user themes, which is also the only kind confirmRemove
      // accepts.
      if (entry.isUserTheme()) {
        card.setOnLongClickListener(new LongClickAction(this, entry, 0));
      }
      // Each card queues its own thumbnail load with this build's generation and its thumbnail
      // view.
      Runnable loadTask = new ThreadTask(this, entry, currentGeneration, thumbView, 9);
      thumbExecutor.execute(loadTask);
    }
    // With an odd count the last row holds one card. A filler with the same weight and margin
    // keeps that card at half width. row is non-null here because an odd count means at least one
    // entry was added.
    if (entries.size() % 2 == 1) {
      View filler = new View(context);
      LinearLayout.LayoutParams filler2 =
          new LinearLayout.LayoutParams(0, 1, 1);
      filler2.leftMargin = toPixels(8.32f);
      row.addView(filler, filler2);
    }
    LinearLayout infoRow = context.createRow();
    infoRow.setGravity(16);
    infoRow.setPadding(0, toPixels(7.68f), 0, 0);
    TextView infoView = createText("", 11.264f);
    infoView.setTag(tagPrefix + "info");
    infoRow.addView(infoView,
        new LinearLayout.LayoutParams(0, -2, 1));
    layout.addView(infoRow);
    // updateInfo looks the info view up by tag, so it must run after that view is added;
    // onRefreshed is called last, once the whole layout is in place.
    updateInfo();
    onRefreshed.run();
  }

  /**
   * Opens at most one removal dialog. It returns early when a dialog is already open, or when the
   * id is not a user theme in the catalog.
   */
  public final void confirmRemove(String id) {
    ThemeInfo entry = libraryManager.copyCatalog().findEntry(id);
    if (removeDialog != null) {
      return;
    }
    if (entry == null || !entry.isUserTheme()) {
      return;
    }
    // saveState stores this id, so restoreState can reopen the same dialog.
    removeId = id;
    confirmPending = false;
    HostActivity context = this.context;
    Objects.requireNonNull(context);
    String dialogTitleZh = target.equals("wallpaper") ? "删除壁纸" : "删除素材";
    String dialogTitleEn = target.equals("wallpaper") ? "Delete wallpaper" : "Delete media";
    String dialogTitle = context.selectByMode(dialogTitleZh, dialogTitleEn);
    removeDialog = new SheetDialog(context, dialogTitle, null);
    AlphaFadeView cancel = removeDialog.addCloseButton(context.selectByMode("关闭", "Close"),
        new DismissRunnable(this, removeDialog, 0));
    removeDialog.setActionsVisible(true);
    String nameLabel = entry.getDisplayName(context.isPrimaryPage());
    TextView message = createText(
        context.selectByMode("从素材库移除“", "Remove “")
            + nameLabel
            + context.selectByMode("”？原始文件不受影响。", "” from the library? The original file is retained."),
        17.92f);
    removeDialog.contentLayout.addView(message);
    String noteZh = "剩余不足两个时自动关闭轮换，间隔设置保留。";
    String noteEn = "Rotation stops with fewer than two items; the interval is retained.";
    String note = context.selectByMode(noteZh, noteEn);
    removeDialog.contentLayout.addView(createText(note, 15.36f));
    TextView statusLabel = createText("", 15.36f);
    statusLabel.setTextColor(-1);
    // The status label starts hidden and is handed to the delete action with both close buttons,
    // the dialog and the id.
    statusLabel.setVisibility(View.GONE);
    removeDialog.contentLayout.addView(statusLabel);
    AlphaFadeView cancelButton = removeDialog.addButtonToBar(context.selectByMode("取消", "Cancel"), new DismissRunnable(this, removeDialog, 1));
    removeDialog.addButtonToBar(context.selectByMode("删除", "Delete"),
        new IconUpdateTask(this, cancel, cancelButton, removeDialog, id, statusLabel, 0));
    KeyDismissListener keyListener = new KeyDismissListener(this, removeDialog, 1);
    removeDialog.dialog.setOnKeyListener(keyListener);
    DismissHandler dismissListener = new DismissHandler(this, removeDialog, 8);
    removeDialog.dialog.setOnDismissListener(dismissListener);
    // show is given the Cancel button, not the Delete button.
    removeDialog.show(cancelButton);
  }

  public final void release() {
    // Bumping generation makes thumbnail tasks from the last build carry a stale number. The
    // dismiss listener is removed before dismissing, so the panel's own dismiss handling does not
    // run during teardown.
    released = true;
    generation++;
    if (removeDialog != null) {
      removeDialog.dialog.setOnDismissListener(null);
      removeDialog.dialog.dismiss();
      removeDialog = null;
    }
    thumbExecutor.shutdown();
  }

  /**
   * Unknown ids, and cards dropped by a later rebuild, are ignored because no view carries the
   * tag.
   */
  public final void postCardTask(String id) {
    View card = container.findViewWithTag(tagPrefix + id);
    if (card != null) {
      card.post(new ViewAction(card, 1));
    }
  }

  /**
   * Updates the titles and descriptions of custom entries in place, without a rebuild; entries
   * that are not on screen are skipped because their views are not found.
   */
  public final void refreshLabels() {
    for (ThemeInfo entry : libraryManager.copyCatalog().customEntries) {
      String titleTag = tagPrefix + "title-" + entry.themeId;
      TextView label = (TextView) container.findViewWithTag(titleTag);
      if (label != null) {
        String displayName = entry.getDisplayName(context.isPrimaryPage());
        label.setText(displayName);
      }
      View card = container.findViewWithTag(tagPrefix + entry.themeId);
      if (card != null) {
        String actionLabel = context.selectByMode(targetLabel.equals("屏保") ? "应用屏保：" : "应用壁纸：", targetLabel.equals("屏保") ? "Apply screensaver: " : "Apply wallpaper: ");
        String desc = actionLabel + entry.getDisplayName(context.isPrimaryPage());
        card.setContentDescription(desc);
      }
    }
  }

  public final void updateInfo() {
    String selectedId = selectionSource.getLabel();
    updateSelection(container, selectedId);
    TextView infoLabel = (TextView) container.findViewWithTag(tagPrefix + "info");
    ThemeInfo selectedEntry = libraryManager.copyCatalog().findEntry(selectedId);
    if (infoLabel != null) {
      // The info row is hidden when nothing is selected or when the default entry is selected.
      boolean visible = selectedEntry != null && !"default".equals(selectedEntry.themeId);
      ((View) infoLabel.getParent()).setVisibility(visible ? 0 : 8);
      String content = "";
      if (selectedEntry != null) {
        long duration = selectedEntry.length;
        int width = selectedEntry.width;
        if (!"default".equals(selectedEntry.themeId)) {
          String typeZh = selectedEntry.isVideo() ? "视频" : "图片";
          String typeEn = selectedEntry.isVideo() ? "Video" : "Image";
          String typeLabel = context.selectByMode(typeZh, typeEn) + "  ";
          // Resolution is left out when the width is 0 or less; otherwise it reads like "1920 ×
          // 1080".
          String resolution = width > 0 ? width + " × " + selectedEntry.height + "  " : "";
          String size = Formatter.formatShortFileSize(context, selectedEntry.timestamp);
          String durationText = "";
          if (selectedEntry.isVideo() && duration > 0) {
            // The length is in milliseconds: 125000 gives 2 minutes and 125 % 60 = 5 seconds,
            // shown as "2:05".
            long minutes = duration / 60000;
            long seconds = duration / 1000 % 60;
            durationText = "  " + String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
          }
          content = typeLabel + resolution + size + durationText;
        }
      }
      infoLabel.setText(content);
    }
  }

  /**
   * Rebuilds with the saved filter first, then reopens a removal dialog only if one was open when
   * the state was saved.
   */
  public final void restoreState(Bundle state) {
    libraryType = state.getString(target + "-library-type", "image");
    rebuild();
    String id = state.getString(target + "-remove", "");
    if (!id.isEmpty()) {
      confirmRemove(id);
    }
  }

  /**
   * The removal id is written only while its dialog is open, so restoreState otherwise reads the
   * empty default.
   */
  public final void saveState(Bundle state) {
    state.putString(target + "-library-type", libraryType);
    if (removeDialog != null) {
      state.putString(target + "-remove", removeId);
    }
  }

  /**
   * Walks the view tree recursively and changes only focusable views whose tag starts with
   * tagPrefix. A card is selected exactly when its tag equals tagPrefix plus selectedId. Filter
   * buttons are tagged with the target instead, e.g. "wallpaper-library-type-image", so they are
   * left alone.
   */
  public final void updateSelection(View view, String selectedId) {
    if (view.isFocusable() && view.getTag() instanceof String tag
        && tag.startsWith(tagPrefix)) {
      view.setSelected(Objects.equals(((String) view.getTag()), tagPrefix + selectedId));
    }
    if (view instanceof ViewGroup group) {
      for (int i = 0; i < group.getChildCount(); i++) {
        updateSelection(group.getChildAt(i), selectedId);
      }
    }
  }

  public final AlphaFadeView createButton(String text, Runnable action) {
    AlphaFadeView button = context.createButton(text, action);
    // Unit 0 is pixels, so the text size is scaled through toPixels like the padding.
    button.setTextSize(0,
        toPixels(13.44f));
    button.setPadding(toPixels(10.24f), toPixels(5.12f), toPixels(10.24f), toPixels(5.12f));
    button.setBackgroundDrawable(new RoundedDrawable(context.uiScale, 11.52f, 11.52f,
        234881023, 536870911, false, false));
    return button;
  }

  public final TextView createText(String text, float sp) {
    TextView view = context.createTextView(text, 12);
    view.setTextSize(0, toPixels(sp));
    view.setTextColor(-1275068417);
    return view;
  }

  /**
   * Sizes are given in CSS-style pixels and scaled by 0.75 before the host converts them, so 10.24
   * reaches context.toPixels as 7.68.
   */
  public final int toPixels(float cssPx) {
    return context.toPixels(cssPx * 0.75f);
  }
}
