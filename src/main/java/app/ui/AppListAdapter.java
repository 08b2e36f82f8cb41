/*
 * Supplies RecyclerView rows for three panels, chosen by kind: 0 lists apps for AppsPanel, 1 lists
 * child-mode apps for ChildModePanel, and any other value shows BatchModePanel's icon tiles. Each
 * callback switches on kind and casts panel to the matching class, so kind and panel type must
 * agree or the casts fail. For the two lists, onCreateViewHolder builds the views once and binding
 * fills them from the panel's list and caches. For tiles, binding reads a bitmap cache and, on a
 * miss, queues a BitmapLoadTask on the panel's worker pool. That load's handle is cancelled when
 * the tile is rebound or recycled.
 */
package app.ui;

import app.graphics.DrawableTint;

import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import home.quiet.tv.AppManagementActivity;

import java.util.List;

/**
 * Raw adapter type, so each callback casts the view holder according to kind.
 */
public final class AppListAdapter extends RecyclerView.Adapter {
  /**
   * Fixed at construction: 0 and 1 select list rows, and every other value selects the icon grid.
   */
  public final int kind;
  
  public final AppManagementPanel panel;
  
  public AppListAdapter(AppManagementPanel panel, int kind) {
    this.kind = kind;
    this.panel = panel;
  }
  
  /**
   * The count comes from the same list that binding indexes (visibleApps or icons), so positions
   * stay in range only while the panel notifies the adapter after changing that list.
   */
  public final int getItemCount() {
    switch (this.kind) {
      case 0:
        return ((AppsPanel)this.panel).visibleApps.size();
      case 1:
        return ((ChildModePanel)this.panel).visibleApps.size();
      default:
        return ((BatchModePanel)this.panel).icons.size();
    } 
  }
  
  public final void onBindViewHolder(RecyclerView.ViewHolder item, int position) {
    switch (this.kind) {
      case 0: {
        RowViewHolder row = (RowViewHolder)item;
        AppsPanel appsPanel = (AppsPanel)this.panel;
        HostActivity hostActivity = appsPanel.activity;
        AppEntry2 appInfo = (AppEntry2)appsPanel.visibleApps.get(position);
        ClipImageView icon = row.primaryAction;
        View root = row.root;
        icon.setImageDrawable(appInfo.icon);
        // When defaultIcon is set the icon gets 5.376dp of padding, otherwise 0.75dp; toPixels
        // converts dp to pixels for the host's density.
        int padding = hostActivity.toPixels(appInfo.defaultIcon ? 5.3760004F : 0.75F);
        icon.setPadding(padding, padding, padding, padding);
        row.titleView.setText(appInfo.activityName);
        row.subtitleView.setText(appInfo.describeStatus());
        // Dock membership is read from a fresh ChildModeStore on every bind, so a change to the
        // dock list shows up the next time this row is bound.
        boolean docked = new ChildModeStore(hostActivity, 2).loadDockPackages().contains(appInfo.packageName);
        // 0 is View.VISIBLE and 8 is View.GONE, so for packages not on the dock the secondary
        // action takes no space.
        row.secondaryAction.setVisibility(docked ? 0 : 8);
        // The tag is "managed-app-" plus the package name, so other code can find this row by
        // package.
        root.setTag("managed-app-" + appInfo.packageName);
        root.setSelected(appInfo.packageName.equals(appsPanel.selectedPackage));
        // The spoken description joins name, package and status with two spaces and appends the
        // home-app label only for docked packages.
        root.setContentDescription(appInfo.activityName + "  " + appInfo.packageName + "  " + appInfo.describeStatus() + (docked ? "  首页应用" : ""));
        // Listeners are replaced on each bind because the row view is reused for different apps;
        // the trailing number selects the behaviour inside the shared dispatcher classes.
        root.setOnFocusChangeListener(new FocusDispatcher(this, appInfo, 0));
        root.setOnClickListener(new ClickHandler(this, row, appInfo, 0));
        return;
      }
      case 1:
        bindAppItem((ItemRowHolder)item, position);
        return;
      default: {
        FocusTile tile = (FocusTile)item.itemView;
        // A tile being rebound may still have a load running for its previous icon, and cancelling
        // it keeps that result from landing on the new position.
        DownloadHandle pending = tile.entry;
        if (pending != null)
          pending.cancel(); 
        BatchModePanel batchPanel = (BatchModePanel)this.panel;
        AppManagementActivity activity = batchPanel.activity;
        // Tiles are disabled while the panel is busy or when no app is selected.
        tile.setEnabled(!batchPanel.busy && batchPanel.findSelectedApp() != null);
        IconSet iconSet = (IconSet)batchPanel.icons.get(position);
        // Six tiles per grid row; non-rectangular icons are scaled to 9:16 of the tile width.
        int size = Math.max(1, (Math.max(batchPanel.iconGrid.getWidth(), batchPanel.iconGrid.getMeasuredWidth())
            - batchPanel.iconGrid.getPaddingLeft() - batchPanel.iconGrid.getPaddingRight()
            - activity.toPixels(4.0F) * 5) / 6 - activity.toPixels(12.0F));
        int limit;
        if ("rectangle".equals(batchPanel.selectedShape)) {
          limit = 720;
        } else {
          // Worked example with a 1000px grid, 20px padding on each side and density 1: (1000 − 40
          // − 4·5) / 6 = 156 by integer division, minus 12 gives 144. For a non-rectangle shape,
          // 144 × 9 / 16 = 81, and the 512 cap leaves 81.
          size = Math.round(size * 9 / 16.0F);
          limit = 512;
        } 
        // The cap keeps requested bitmaps at 720px at most for rectangles and 512px for other
        // shapes, however wide the grid is.
        int iconSize = Math.min(limit, size);
        // Every input that changes the rendered bitmap is part of the key: library revision,
        // style, id, shape, form, size and the language flag. Any change therefore misses the
        // cache instead of reusing a stale bitmap.
        String key = batchPanel.library.revision + ":" + iconSet.style + ":" + iconSet.id + ":" + batchPanel.selectedShape + ":"
            + batchPanel.selectedForm + ":" + iconSize + ":" + !activity.useChineseText;
        tile.setTag("icon-item-" + iconSet.id);
        tile.setContentDescription(!activity.useChineseText ? iconSet.englishName : iconSet.name);
        tile.label.setText(!activity.useChineseText ? iconSet.englishName : iconSet.name);
        tile.label.setTypeface(HostActivity.createSansTypeface(tile.isFocused()));
        // 4 is View.INVISIBLE, so in the "text" form the hidden label still keeps its space; other
        // forms use 0 and show the label.
        tile.label.setVisibility("text".equals(batchPanel.selectedForm) ? 4 : 0);
        tile.setOnFocusChangeListener(new FocusDispatcher(this, iconSet, 15));
        tile.setOnClickListener(new ClickDispatcher(this, iconSet, 10));
        tile.icon.setTag(key);
        // On a miss the cache returns null, so this call also clears the bitmap left from the
        // tile's previous position until the load finishes.
        tile.icon.setImageBitmap((Bitmap)batchPanel.packageStore.get(key));
        tile.requestLayout();
        // On a cache miss, the token, shape and form are captured now, so later panel changes
        // don't alter this request. The handle is recorded on the tile and in pendingTasks so it
        // can be cancelled.
        if (batchPanel.packageStore.get(key) == null) {
          int token = batchPanel.refreshToken;
          String shape = batchPanel.selectedShape;
          String form = batchPanel.selectedForm;
          DownloadHandle handle = new DownloadHandle(null);
          tile.entry = handle;
          batchPanel.pendingTasks.add(handle);
          batchPanel.workerPool.execute(new BitmapLoadTask(this, handle, token, iconSet, shape, form, iconSize, key, tile));
        } 
        return;
      }
    } 
  }
  
  /**
   * Refreshes only the status text, the selection and the spoken description of a child-mode row,
   * leaving icon, title and listeners alone. The description reads the title already on screen, so
   * the title must be set before this runs.
   */
  public void bindPackageLabel(ItemRowHolder holder, String packageName) {
    TextView detailView = holder.detailView;
    ChildModePanel childModePanel = (ChildModePanel)this.panel;
    detailView.setText((CharSequence)childModePanel.appStatusText.get(packageName));
    View container = holder.container;
    container.setSelected(packageName.equals(childModePanel.selectedPackage));
    container.setContentDescription(holder.titleView.getText() + "  " + detailView.getText());
  }
  
  public void bindAppItem(ItemRowHolder holder, int position) {
    ChildModePanel childModePanel = (ChildModePanel)this.panel;
    // Rows are keyed by the package name of the ResolveInfo at this position. Title, icon and
    // status all come from per-package caches, which must hold an entry for every visible package.
    String packageName = ((ResolveInfo)childModePanel.visibleApps.get(position)).activityInfo.packageName;
    TextView titleView = holder.titleView;
    View container = holder.container;
    titleView.setText((String)childModePanel.appSettingsCache.get(packageName));
    Drawable drawable = (Drawable)childModePanel.appStatusCache.get(packageName);
    // The cached drawable is shared across binds. newDrawable from its constant state gives this
    // row its own instance, so state or bounds changes on one row leave the others alone. Without
    // a constant state the shared object is used.
    holder.item.setImageDrawable(drawable.getConstantState() != null
        ? drawable.getConstantState().newDrawable(childModePanel.getResources()) : drawable);
    container.setTag("child-app-" + packageName);
    // Runs after the title is set because the description it builds includes the title text.
    bindPackageLabel(holder, packageName);
    container.setOnFocusChangeListener(new FocusDispatcher(this, packageName, 3));
    container.setOnClickListener(new ClickHandler(this, holder, packageName, 1));
  }
  
  /**
   * For kind 1, a non-empty payload list means only the status or selection changed, so just the
   * label is rebound; an empty list triggers a full bind. Other kinds defer to the base class,
   * which calls the two-argument overload.
   */
  public final void onBindViewHolder(RecyclerView.ViewHolder item, int position, List payloads) {
    if (this.kind == 1) {
      ItemRowHolder holder = (ItemRowHolder)item;
      if (payloads.isEmpty()) {
        bindAppItem(holder, position);
      } else {
        bindPackageLabel(holder, ((ResolveInfo)((ChildModePanel)this.panel).visibleApps.get(position)).activityInfo.packageName);
      }  
      return;
    } 
    super.onBindViewHolder(item, position, payloads);
  }
  
  /**
   * Views are built in code with empty text and no image; binding fills in each item's data.
   */
  public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    switch (this.kind) {
      case 0: {
        AppsPanel appsPanel = (AppsPanel)this.panel;
        HostActivity hostActivity = appsPanel.activity;
        LinearLayout row = hostActivity.createRow();
        row.setPadding(hostActivity.toPixels(12.44F), hostActivity.toPixels(6.0F), hostActivity.toPixels(12.44F), hostActivity.toPixels(6.0F));
        row.setSoundEffectsEnabled(false);
        row.setFocusable(true);
        row.setBackgroundDrawable(hostActivity.createRoundBackground(12.0F));
        row.setFocusableInTouchMode(true);
        row.setBackgroundDrawable(new FocusRingDrawable(appsPanel, false));
        row.setClickable(true);
        // 393216 is ViewGroup.FOCUS_BLOCK_DESCENDANTS, so D-pad focus stops on the row itself
        // rather than on the icon or text inside it.
        row.setDescendantFocusability(393216);
        row.setOnTouchListener(new ClickTouchListener(row));
        row.setMinimumHeight(hostActivity.toPixels(60.025F));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with height set by content but
        // no less than the minimum set above.
        ViewGroup.MarginLayoutParams rowParams = new RecyclerView.LayoutParams(-1, -2);
        rowParams.bottomMargin = hostActivity.toPixels(6.0F);
        row.setLayoutParams(rowParams);
        ClipImageView appIcon = appsPanel.createIconButton(null, 38.4F);
        row.addView(appIcon);
        LinearLayout textColumn = hostActivity.createColumn();
        // Gravity 16 is CENTER_VERTICAL, which centres the two text lines against the icon.
        textColumn.setGravity(16);
        // Width 0 with weight 1 lets the text column take the space the icons leave, so long
        // titles ellipsize instead of pushing later views out.
        LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        columnParams.leftMargin = hostActivity.toPixels(13.44F);
        row.addView(textColumn, columnParams);
        TextView titleView = hostActivity.createTextView("", 15);
        appsPanel.styleText(titleView, 15.0F, 21.0F, -1);
        titleView.setDuplicateParentStateEnabled(true);
        textColumn.setDuplicateParentStateEnabled(true);
        titleView.setTextColor(RoundedDrawable.buildStateList(-1));
        titleView.setSingleLine();
        TextUtils.TruncateAt at = TextUtils.TruncateAt.END;
        titleView.setEllipsize(at);
        textColumn.addView(titleView);
        hostActivity.addSpacer(textColumn, 4.8F);
        TextView subtitleView = hostActivity.createDimmedText("", 10);
        appsPanel.styleText(subtitleView, 10.08F, 14.1386F, -1275068417);
        subtitleView.setDuplicateParentStateEnabled(true);
        int[][] states = { { android.R.attr.state_focused, android.R.attr.state_window_focused }, new int[0] };
        int[] colors = { -1728053248, -1275068417 };
        // The first color applies only when the row is focused and its window has focus; the empty
        // state set matches every other case.
        subtitleView.setTextColor(new ColorStateList(states, colors));
        subtitleView.setSingleLine();
        subtitleView.setEllipsize(at);
        textColumn.addView(subtitleView);
        Drawable pin = new VectorIcon("pin").mutate();
        DrawableTint.applyTint(pin, RoundedDrawable.buildStateList(-1));
        ClipImageView pinIcon = appsPanel.createIconButton(pin, 10);
        pinIcon.setDuplicateParentStateEnabled(true);
        pinIcon.setAlpha(0.6F);
        pinIcon.setContentDescription("首页应用");
        row.addView(pinIcon);
        return new RowViewHolder(row, appIcon, titleView, subtitleView, pinIcon);
      }
      case 1: {
        ChildModePanel childModePanel = (ChildModePanel)this.panel;
        HostActivity hostActivity = childModePanel.activity;
        LinearLayout row = hostActivity.createRow();
        row.setGravity(16);
        row.setPadding(hostActivity.toPixels(12.0F), hostActivity.toPixels(8.0F), hostActivity.toPixels(12.0F), hostActivity.toPixels(8.0F));
        row.setFocusable(true);
        row.setFocusableInTouchMode(true);
        row.setClickable(true);
        row.setClipChildren(false);
        row.setDescendantFocusability(393216);
        row.setBackgroundDrawable(new FocusRingDrawable(childModePanel, false));
        row.setOnTouchListener(new ClickTouchListener(row));
        int height = hostActivity.toPixels(58.32F);
        // Rows have a fixed height of 58.32dp, unlike kind 0 rows, which wrap their content above
        // a minimum.
        row.setLayoutParams(new RecyclerView.LayoutParams(-1, height));
        ClipImageView icon = childModePanel.createIconButton(null, 38);
        // The layout params from createIconButton are reused as LinearLayout.LayoutParams, resized
        // to 38.4dp square, and given a 12dp gap before the text.
        LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams)icon.getLayoutParams();
        iconParams.width = iconParams.height = hostActivity.toPixels(38.4F);
        iconParams.rightMargin = hostActivity.toPixels(12.0F);
        icon.setLayoutParams(iconParams);
        row.addView(icon);
        LinearLayout textColumn = hostActivity.createColumn();
        textColumn.setGravity(16);
        TextView titleView = hostActivity.createTextView("", 14);
        TextView detailView = hostActivity.createTextView("", 11);
        float scale = childModePanel.density;
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so these sizes are scaled by the panel's density
        // and replace the sizes passed to createTextView.
        titleView.setTextSize(0, 14.4F * scale);
        detailView.setTextSize(0, scale * 10.56F);
        TextView[] textViews = new TextView[] { titleView, detailView };
        for (int i = 0; i < 2; i++) {
          TextView textView = textViews[i];
          textView.setSingleLine();
          textView.setEllipsize(TextUtils.TruncateAt.END);
          textView.setDuplicateParentStateEnabled(true);
          textView.setTextColor(RoundedDrawable.buildStateList(-1));
        } 
        detailView.setAlpha(0.7F);
        textColumn.addView(titleView);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1, -2);
        detailParams.topMargin = hostActivity.toPixels(5.0F);
        textColumn.addView(detailView, detailParams);
        textColumn.setDuplicateParentStateEnabled(true);
        row.addView(textColumn, new LinearLayout.LayoutParams(0, -1, 1.0F));
        return new ItemRowHolder(row, icon, titleView, detailView);
      }
      default: {
        BatchModePanel batchModePanel = (BatchModePanel)this.panel;
        FocusTile focusTile = new FocusTile(batchModePanel);
        // Every grid tile is a bare FocusTile; its size and content are set at bind time from the
        // grid width.
        return new PreviewViewHolder(focusTile);
      }
    } 
  }
  
  /**
   * Only grid tiles run background loads, so the other kinds need no cleanup. Cancelling the load
   * and clearing the image drops the bitmap reference while the view waits in the pool.
   */
  public final void onViewRecycled(RecyclerView.ViewHolder item) {
    if (this.kind != 2)
      return; 
    FocusTile tile = (FocusTile)item.itemView;
    DownloadHandle pending = tile.entry;
    if (pending != null)
      pending.cancel(); 
    tile.icon.setImageDrawable(null);
  }
  
  /**
   * Maps a tile tag back to its adapter position by rebuilding "icon-item-" plus id for each icon
   * in order. It returns the first match, or -1 when no icon matches, for example after the icon
   * list changed.
   */
  public int findIconPosition(String tag) {
    BatchModePanel batchModePanel = (BatchModePanel)this.panel;
    for (int i = 0; i < batchModePanel.icons.size(); i++) {
      if (("icon-item-" + ((IconSet)batchModePanel.icons.get(i)).id).equals(tag))
        return i; 
    } 
    return -1;
  }
}
