/*
 * A base activity for the management pages. onCreate builds a full-screen black root frame with an
 * optional backdrop image, a dark overlay and a padded column. The column starts with a header row
 * holding a back icon button and a title. Every size passes through uiScale, which is the screen
 * width divided by 960. The subclass type picks the variants: ApkInstallActivity gets the TV
 * layout with focus-driven state lists, HomeToolsActivity skips backdrop and header, and
 * ChildBlockActivity gets its own button backgrounds. Backdrop loads run on a lazily created
 * single-thread executor and are handed the current loadToken and GlassSettings generation. They
 * are restarted on create, resume, new intent and glass-setting events, while onDestroy marks the
 * page destroyed, clears the backdrop and shuts both executors down.
 */
package app.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import app.graphics.DrawableTint;
import compat.IconLoader;

import home.quiet.tv.ApkInstallActivity;
import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.ChildBlockActivity;
import home.quiet.tv.ChildModeActivity;
import home.quiet.tv.DockEditorActivity;
import home.quiet.tv.HomeSortActivity;
import home.quiet.tv.HomeToolsActivity;
import home.quiet.tv.MaintenanceHelpActivity;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class HostActivity extends ComponentActivity implements Listener2 {
  public static final int INITIAL_INDEX = 0;

  public boolean destroyed;
  /**
   * Incremented by each loadBackdrop call that gets past its early return, including calls that
   * end by clearing. Its value at that moment is passed to the background job.
   */
  public volatile int loadToken;
  /**
   * Screen width in pixels divided by 960, set in onCreate. A 1920-wide screen gives 2.0, so
   * toPixels(14) returns 28.
   */
  public float uiScale;
  public Bitmap backdropBitmap;
  public volatile String backdropKey;
  /**
   * Posted to rootFrame at most once, when content readiness is first reported. The field is
   * nulled before posting and again in onDestroy.
   */
  public HomeTask drawCallback;
  /**
   * Keeps the content-ready log line and reportFullyDrawn to a single run per activity instance.
   */
  public boolean contentReported;
  /**
   * Run once in onDestroy, then dropped.
   */
  public TaskRunnable2 pendingAction;
  public Toaster bitmapCache;
  public FrameLayout rootFrame;
  public ImageView backdropView;
  public LinearLayout mainLayout;
  public LinearLayout headerLayout;
  public BackKeyPopupWindow menuPopup;
  public AlphaFadeView anchorView;
  public AlphaFadeView headerButton;

  /**
   * Fixed 15 slots; getSelectedButton reads the slot that QuietTvUtils.normalizeStatus maps
   * selectedIndex to.
   */
  public final Button[] buttons = new Button[15];
  /**
   * -1 means no selection, and onResume then requests no focus.
   */
  public int selectedIndex = -1;
  /**
   * True at creation and after each new intent, so the next onResume moves focus to the selected
   * button exactly once.
   */
  public boolean pendingFocus = true;
  /**
   * Uptime at construction; the content-ready log reports the time elapsed since this as createMs.
   */
  public final long createdAt = SystemClock.uptimeMillis();
  public boolean pageShown;
  public UpdateBadgeView focusHelper;
  public String pageName = "";
  public final ArrayList pendingRunnables = new ArrayList();
  /**
   * Added to UpdateManager's listeners in onResume and removed in onStop, so it is registered only
   * while the page is resumed.
   */
  public final UpdateCheckTask lifecycleListener =
      new UpdateCheckTask(1, this);
  public GlassSettings backdropManager;
  /** Blurred panel backgrounds attached to this page; each is refreshed when the backdrop changes. */
  public final ArrayList<BlurredBackgroundDrawable> backdropDrawables = new ArrayList<>();
  /**
   * Created on first use by loadBackdrop or runInBackground, so backdrop jobs and other tasks
   * share one thread in submission order. onDestroy calls shutdownNow on it, which interrupts
   * running work.
   */
  public ExecutorService backgroundExecutor;
  /**
   * onDestroy calls shutdown rather than shutdownNow, so tasks already queued here still run.
   */
  public final ExecutorService singleExecutor =
      Executors.newSingleThreadExecutor();

  /**
   * Bold on API 28 and later uses UpdateInstaller's semi-bold face. Bold on older APIs falls back
   * to the sans-serif-medium family. Non-bold uses plain sans-serif with style 0 (normal).
   */
  public static Typeface createSansTypeface(boolean bold) {
    String family = "sans-serif";
    if (bold) {
      if (Build.VERSION.SDK_INT >= 28) {
        return UpdateInstaller.semiBoldTypeface();
      }
      family = "sans-serif-medium";
    }
    return Typeface.create(family, 0);
  }

  /**
   * Returns null when settings reports the generation as inactive, both before drawing and when
   * blurPixels fails. A null settings skips the first check and is handed on to blurPixels. The
   * blurred result is always 480 pixels wide by blurHeight high.
   */
  public static Bitmap prepareBackdrop(
      int blurHeight,
      int generation,
      GlassSettings settings,
      Bitmap source) {
    if (settings != null && !settings.isGenerationActive(generation)) {
      return null;
    }

    int blurWidth = 480;
    // Radius is 480 * 20 / 1280 = 7.5; margin is max(1, round(9.6)) = 10, so the canvas is 500 by
    // blurHeight + 20.
    float radius = blurWidth * 20.0F / 1280.0F;
    int blurMargin = Math.max(1, Math.round(blurWidth * 0.02F));
    int outWidth = blurWidth + blurMargin * 2;
    int outHeight = blurHeight + blurMargin * 2;
    Bitmap outputBitmap =
        Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(outputBitmap);
    canvas.drawColor(Color.BLACK);

    // Center-crop scaling: the larger ratio makes the source cover the whole canvas. For a
    // 1920x1080 source and blurHeight 270, the canvas is 500x290 and the scale is max(0.260,
    // 0.269) = 0.269. That gives about 516x290, drawn from x = -7.8 so the overflow is split
    // evenly.
    float scale =
        Math.max(outWidth / (float) source.getWidth(),
            outHeight / (float) source.getHeight());
    float scaledWidth = source.getWidth() * scale;
    float scaledHeight = source.getHeight() * scale;
    RectF rect =
        new RectF(
            (outWidth - scaledWidth) * 0.5F,
            (outHeight - scaledHeight) * 0.5F,
            (outWidth + scaledWidth) * 0.5F,
            (outHeight + scaledHeight) * 0.5F);
    canvas.drawBitmap(source, null, rect, new Paint(Paint.FILTER_BITMAP_FLAG));

    if (!BlurredBackgroundDrawable.blurPixels(outputBitmap, radius, settings,
        generation)) {
      outputBitmap.recycle();
      return null;
    }

    // Cutting the margin away leaves only the central 480 by blurHeight. This drops the outer
    // strip, where the blur reaches the bitmap edge.
    Bitmap cropped =
        Bitmap.createBitmap(outputBitmap, blurMargin, blurMargin, blurWidth,
            blurHeight);
    // createBitmap may hand back the same instance, and recycling it then would destroy the
    // result.
    if (cropped != outputBitmap) {
      outputBitmap.recycle();
    }
    return cropped;
  }

  /**
   * Logs the key under a fixed tag, then uses the superclass dispatch directly, not this class's
   * dispatchKeyEvent override.
   */
  public static boolean logAndDispatchKey(HostActivity activity, KeyEvent event) {
    DiagnosticLog2.logKeyEvent("quiet_tv_management", event);
    return activity.superDispatchKeyEvent(event);
  }

  /**
   * The icon is tinted and placed as the left compound drawable of a text-less button, with square
   * bounds of sizeDp scaled. It is also handed to a layout-change listener on the button.
   */
  public final AlphaFadeView createIconButton(String contentDescription,
      String iconName, int sizeDp, Runnable action) {
    Drawable icon = tintDrawable(new VectorIcon(iconName));
    AlphaFadeView button = createButton("", action);
    button.setContentDescription(contentDescription);
    int iconPx = toPixels(sizeDp);
    icon.setBounds(0, 0, iconPx, iconPx);
    button.setCompoundDrawables(icon, null, null, null);
    button.addOnLayoutChangeListener(new LayoutChangeListener2(4, icon));
    return button;
  }

  public final EditText createInputField(String value, String hint) {
    EditText input = new EditText(this);
    input.setText(value);
    input.setHint(hint);
    input.setSingleLine(true);
    // The TV layout uses a focus-aware state list; other pages use plain white. The hint color,
    // 0xB3FFFFFF, is white at about 70% alpha.
    input.setTextColor(
        isTvLayout() ? RoundedDrawable.buildStateList(Color.WHITE)
            : ColorStateList.valueOf(Color.WHITE));
    input.setHintTextColor(
        isTvLayout()
            ? RoundedDrawable.buildStateList(-1275068417)
            : ColorStateList.valueOf(-1275068417));
    // In the TV layout, the size is uiScale * 15.36 unrounded; otherwise it is 14 scaled and
    // rounded.
    input.setTextSize(TypedValue.COMPLEX_UNIT_PX,
        isTvLayout() ? uiScale * 15.36F : toPixels(14.0F));
    input.setPadding(
        toPixels(isTvLayout() ? 11.52F : 14.0F),
        toPixels(isTvLayout() ? 9.6F : 10.0F),
        toPixels(isTvLayout() ? 11.52F : 14.0F),
        toPixels(isTvLayout() ? 9.6F : 10.0F));
    input.setBackgroundDrawable(
        createRoundBackground(isTvLayout() ? 12.0F : 10.0F));
    return input;
  }

  public final TextView createTextView(String text, int sizeDp) {
    TextView textView = new TextView(this);
    textView.setText(text);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(sizeDp));
    textView.setTextColor(Color.WHITE);
    // Gravity 16 is CENTER_VERTICAL; font padding is off so the text height matches the glyphs.
    textView.setGravity(16);
    textView.setIncludeFontPadding(false);
    return textView;
  }

  /**
   * Both variants are vertical. In the TV layout, child and padding clipping are disabled so
   * children can draw past the panel bounds. Other pages get an outline clip with 4dp padding.
   */
  public final LinearLayout createPanel() {
    LinearLayout panel =
        isTvLayout() ? createColumn() : new AdaptiveLinearLayout(this);
    panel.setOrientation(1);
    if (isTvLayout()) {
      panel.setPadding(toPixels(0.75F), toPixels(0.75F), toPixels(0.75F),
          toPixels(0.75F));
      panel.setBackgroundDrawable(createGradientBackground(15.0F, 268435455,
          268435455, 536870911));
      panel.setClipChildren(false);
      panel.setClipToPadding(false);
    } else {
      panel.setPadding(toPixels(4.0F), toPixels(4.0F), toPixels(4.0F),
          toPixels(4.0F));
      panel.setBackgroundDrawable(createGradientBackground(16.0F, 318767103,
          117440511, 486539263));
      QuietTvUtils.enableOutlineClip(panel);
    }
    return panel;
  }

  /**
   * ChildBlockActivity is the only page that gets this state list. StateListDrawable uses the
   * first matching entry, so a button that is both focused and selected shows the focused
   * gradient. The empty state set is the transparent fallback.
   */
  public final Drawable createButtonBackground() {
    if (isTvLayout()) {
      return new RoundedDrawable(uiScale, 12.0F, Color.TRANSPARENT, true);
    }
    if (isNotChildBlock()) {
      return new RoundedButtonDrawable(uiScale, 10.0F, Color.TRANSPARENT,
          Color.TRANSPARENT, false, true);
    }
    StateListDrawable stateList = new StateListDrawable();
    stateList.addState(
        new int[] { android.R.attr.state_focused },
        createGradientBackground(12.0F, 620756991, 385875967, -1));
    stateList.addState(
        new int[] { android.R.attr.state_selected },
        createGradientBackground(12.0F, 352321535, 285212671, 520093695));
    stateList.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
    return stateList;
  }

  /**
   * By default every page except ApkInstallActivity gets a backdrop view in onCreate; subclasses
   * may override this.
   */
  public boolean supportsBackdrop() {
    return !(this instanceof ApkInstallActivity);
  }

  /**
   * Each call builds a fresh popup 180dp wide. The items come from addHelpItem, which subclasses
   * may extend. Key listeners are attached only after all items exist, and focus then goes to the
   * first item, so the popup needs at least one item. The x offset anchor.width - popupWidth lines
   * up the right edges of popup and anchor. The y offset places the popup 9dp below the anchor.
   */
  public void showMenu() {
    PopupContentView popupContent = new PopupContentView(this, 1);
    popupContent.setOrientation(LinearLayout.VERTICAL);
    popupContent.setPadding(toPixels(7.0F), toPixels(7.0F), toPixels(7.0F),
        toPixels(7.0F));
    popupContent.setBackgroundDrawable(
        createGradientBackground(18.0F, -100663296, -100663296, 0));
    addHelpItem(popupContent);
    int popupWidth = toPixels(180.0F);
    menuPopup = new BackKeyPopupWindow(this, popupContent, popupWidth);
    menuPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    menuPopup.setElevation(toPixels(14.0F));
    menuPopup.setOutsideTouchable(true);
    // The TV layout anchors to the selected button; other layouts anchor to anchorView. The same
    // view goes to the dismiss listener.
    View anchor = isTvLayout() ? getSelectedButton() : anchorView;
    menuPopup.setOnDismissListener(new PopupDismissListener(this, anchor, 0));
    for (int index = 0; index < popupContent.getChildCount(); index++) {
      popupContent.getChildAt(index).setOnKeyListener(new KeyNavListener(
          index, 3, popupContent));
    }
    menuPopup.showAsDropDown(anchor, anchor.getWidth() - popupWidth,
        toPixels(9.0F));
    popupContent.getChildAt(0).requestFocus();
  }

  public final void addMenuItem(PopupContentView parent, String text,
      Runnable action) {
    // The action is wrapped in a TaskRunnable2 together with this activity, not attached directly.
    AlphaFadeView item =
        createButton(text, new TaskRunnable2(this, action, 0));
    item.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(15.0F));
    item.setTextColor(Color.WHITE);
    item.setPadding(toPixels(16.0F), 0, toPixels(12.0F), 0);
    // 8388627 is START | CENTER_VERTICAL. Rows fill the popup width (-1) and are 40dp high.
    item.setGravity(8388627);
    item.setFocusableInTouchMode(true);
    Drawable itemBackground = isNotChildBlock()
        ? new RoundedButtonDrawable(uiScale, 11.0F, Color.TRANSPARENT,
            Color.TRANSPARENT, false, true)
        : RoundedButtonDrawable.create(Color.TRANSPARENT, Color.TRANSPARENT,
            uiScale, 11.0F);
    item.setBackgroundDrawable(itemBackground);
    parent.addView(item, new LinearLayout.LayoutParams(-1, toPixels(40.0F)));
  }

  public void addHelpItem(PopupContentView parent) {
    addMenuItem(parent, "帮助与恢复", new HomeTaskRunner(this, 1));
  }

  public final Button getSelectedButton() {
    // The slot can be null if nothing was stored there, and callers use the result without a
    // check.
    int index = QuietTvUtils.normalizeStatus(selectedIndex);
    return buttons[index];
  }

  public final void addRow(LinearLayout parent, AlphaFadeView button, int heightDp,
      int marginLeftDp) {
    // Negative values skip scaling so LayoutParams constants keep their meaning. At scale 2, a
    // height of 40 becomes 80 pixels, while -2 (WRAP_CONTENT) stays -2.
    int height = heightDp >= 0 ? toPixels(heightDp) : heightDp;
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
    params.leftMargin = toPixels(marginLeftDp);
    parent.addView(button, params);
  }

  public final TextView createDimmedText(String text, int sizeDp) {
    TextView textView = createTextView(text, sizeDp);
    // -1275068417 is 0xB3FFFFFF, white at about 70% alpha.
    textView.setTextColor(-1275068417);
    return textView;
  }

  public final int toPixels(float dp) {
    // Rounds to the nearest pixel. At a scale of 1.333 (1280 wide), 0.75dp becomes 1 pixel.
    return Math.round(uiScale * dp);
  }

  /**
   * Does nothing without a backdrop view or after onDestroy. The token is bumped before the glass
   * check, so a call that only clears still advances loadToken. With glass disabled the backdrop
   * is cleared at once on the calling thread. Otherwise an ActionRunnable5 carrying the token and
   * the current generation is queued on the background executor.
   */
  public final void loadBackdrop() {
    if (backdropView == null || destroyed) {
      return;
    }

    int token = ++loadToken;
    int generationToken = backdropManager.generation;
    if (!backdropManager.isGlassEnabled()) {
      clearBackdrop();
      return;
    }

    if (backgroundExecutor == null) {
      backgroundExecutor = Executors.newSingleThreadExecutor();
    }
    backgroundExecutor.execute(
        new ActionRunnable5(token, generationToken, 2, this));
  }

  public final void reportContentReady() {
    // All four conditions must hold. The page must be alive, not yet reported and shown, and its
    // window must have focus.
    if (destroyed || contentReported || !pageShown || !hasWindowFocus()) {
      return;
    }

    contentReported = true;
    DiagnosticLog2.logInfo("page.content_ready",
        "page=" + pageName
            + " uptimeMs=" + SystemClock.uptimeMillis()
            + " createMs=" + (SystemClock.uptimeMillis() - createdAt)
            + " evidence=controls_drawn_and_window_focused");
    reportFullyDrawn();
    // The field is nulled before the post so a later call cannot post the same callback again.
    HomeTask action = drawCallback;
    drawCallback = null;
    if (action != null) {
      rootFrame.post(action);
    }
  }

  public final LinearLayout createRow() {
    LinearLayout row = new LinearLayout(this);
    // Orientation 0 is horizontal and gravity 16 centers children vertically. The TV layout turns
    // off child clipping.
    row.setOrientation(0);
    row.setGravity(16);
    if (isTvLayout()) {
      row.setClipChildren(false);
    }
    return row;
  }

  public void openPageByIndex(int index) {
    // Only indexes 0 to 3 are valid; any other index throws ArrayIndexOutOfBoundsException before
    // an activity starts.
    Class[] pageClasses =
        {
          AppManagementActivity.class,
          DockEditorActivity.class,
          HomeSortActivity.class,
          ChildModeActivity.class
        };
    startActivity(new Intent(this, pageClasses[index]));
  }

  public final void styleButton(AlphaFadeView button, boolean compact) {
    if (isTvLayout()) {
      // A radius of 999 scaled is larger than any button height, which gives the non-compact
      // button fully rounded ends.
      button.setBackgroundDrawable(
          new RoundedDrawable(uiScale, compact ? 12.0F : 999.0F,
              Color.TRANSPARENT, false));
      button.setTextColor(
          RoundedDrawable.createStateList(-1275068417, -436207616));
    } else {
      RoundedButtonDrawable.applyToTextView(button, uiScale,
          compact ? 15.0F : 18.0F,
          Color.TRANSPARENT, Color.TRANSPARENT);
    }

    button.setTypeface(Typeface.create("sans-serif-medium", 0));
    // Compact buttons use 12; otherwise 14 in the TV layout and 16 elsewhere.
    button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
        toPixels(compact ? 12.0F
            : (isTvLayout() ? 14.0F : 16.0F)));
    button.setSingleLine(true);
    button.setPadding(toPixels(compact ? 10.0F : 18.0F), 0,
        toPixels(compact ? 10.0F : 18.0F), 0);
    button.setMinWidth(toPixels(compact ? 48.0F : 100.0F));
  }

  public final RoundedGradientDrawable createGradientBackground(float radius,
      int startColor, int endColor, int strokeColor) {
    // The TV layout uses a vertical gradient; other pages run diagonally from top-left to
    // bottom-right. Radius and the 1dp stroke are both scaled.
    GradientDrawable.Orientation orientation =
        isTvLayout() ? GradientDrawable.Orientation.TOP_BOTTOM
            : GradientDrawable.Orientation.TL_BR;
    RoundedGradientDrawable drawable =
        new RoundedGradientDrawable(uiScale, orientation,
            new int[] { startColor, endColor });
    drawable.setCornerRadius(toPixels(radius));
    drawable.setStroke(toPixels(1.0F), strokeColor);
    return drawable;
  }

  public String selectByMode(String primaryValue, String childValue) {
    // isPrimaryPage returns true unless a subclass overrides it, so by default the first argument
    // is returned.
    return isPrimaryPage() ? primaryValue : childValue;
  }

  public final Drawable tintDrawable(Drawable drawable) {
    // mutate gives the wrapped drawable its own state, so the tint does not reach other users of
    // the same drawable.
    Drawable wrapped =
        IconLoader.wrap(drawable).mutate();
    // Outside the TV layout, the disabled state is listed first and uses 0x73FFFFFF, white at
    // about 45% alpha. The enabled fallback is opaque white.
    ColorStateList colors =
        isTvLayout()
            ? RoundedDrawable.buildStateList(Color.WHITE)
            : new ColorStateList(
                new int[][] {
                  new int[] { -android.R.attr.state_enabled },
                  new int[0]
                },
                new int[] { 1946157055, Color.WHITE });
    DrawableTint.applyTint(wrapped, colors);
    return wrapped;
  }

  public boolean isTvLayout() {
    return this instanceof ApkInstallActivity;
  }

  public boolean isNotChildBlock() {
    return !(this instanceof ChildBlockActivity);
  }

  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    // Every key goes through InputEventLogger with a management_window tag and a KeyDispatchTask
    // that wraps this activity and the event.
    return InputEventLogger.logKeyDispatch(this, event, "management_window",
        new KeyDispatchTask(this, event, 0));
  }

  @Override public final boolean dispatchTouchEvent(MotionEvent event) {
    InputEventLogger.logPointerDown(this, event);
    return super.dispatchTouchEvent(event);
  }

  /**
   * Called by GlassSettings, which onCreate registers against. With glass off it reloads at once,
   * which clears the backdrop. With glass on it reloads only while the window has focus; otherwise
   * it waits for a later call such as the one in onResume.
   */
  @Override public void onEvent() {
    if (!backdropManager.isGlassEnabled() || hasWindowFocus()) {
      loadBackdrop();
    }
  }

  /**
   * All minimum sizes are zeroed so padding and layout params alone decide the size. Removing the
   * state list animator drops the default press elevation animation. Clicks reach the action
   * through ClickAction2.
   */
  public final AlphaFadeView createButton(String text, Runnable action) {
    AlphaFadeView button =
        new AlphaFadeView(this, this);
    button.setText(text);
    button.setAllCaps(false);
    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(13.0F));
    button.setTextColor(
        isTvLayout() ? RoundedDrawable.buildStateList(Color.WHITE)
            : ColorStateList.valueOf(Color.WHITE));
    button.setIncludeFontPadding(false);
    button.setGravity(17);
    button.setMinimumWidth(0);
    button.setMinWidth(0);
    button.setMinimumHeight(0);
    button.setMinHeight(0);
    button.setPadding(toPixels(16.0F), 0, toPixels(16.0F), 0);
    button.setBackgroundDrawable(createRoundBackground(24.0F));
    button.setStateListAnimator(null);
    button.setOnClickListener(new ClickAction2(action, 7));
    // Only the TV layout makes buttons focusable in touch mode and adds a touch listener.
    if (isTvLayout()) {
      button.setFocusableInTouchMode(true);
      button.setTypeface(Typeface.create("sans-serif", 0));
    }
    if (isTvLayout()) {
      button.setOnTouchListener(new ClickTouchListener(button));
    }
    return button;
  }

  public final TextView createCenteredText(String text, int sizeDp) {
    TextView textView = createTextView(text, sizeDp);
    textView.setGravity(17);
    return textView;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The glass listener is registered before any view exists, and onDestroy removes it.
    backdropManager =
        GlassSettings.getInstance(this);
    backdropManager.addListener(this);

    HomeTaskRunner onBackPressed = new HomeTaskRunner(this, 2);
    getOnBackPressedDispatcher()
        .addCallback(this,
            new RunOnBackCallback(onBackPressed, this));
    // Dividing by 960 means 960 pixels of screen width equal one layout unit per pixel; a 1920
    // screen gives 2.0.
    uiScale =
        getResources().getDisplayMetrics().widthPixels / 960.0F;

    // Immersive sticky, fullscreen with the navigation bar hidden, and content laid out behind
    // both system bars.
    int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    getWindow().getDecorView().setSystemUiVisibility(flags);

    rootFrame = new FrameLayout(this);
    rootFrame.setBackgroundColor(Color.BLACK);
    setContentView(rootFrame);
    bitmapCache =
        Toaster.forActivity(this);
    if (isTvLayout()) {
      rootFrame.setClipChildren(false);
      rootFrame.getViewTreeObserver().addOnGlobalFocusChangeListener(new FocusChangeListener3());
    }

    // HomeToolsActivity stops here with mainLayout created but not added to rootFrame. It gets no
    // backdrop, overlay or header, so headerLayout stays null.
    if (this instanceof HomeToolsActivity) {
      mainLayout = createColumn();
      return;
    }

    if (supportsBackdrop()) {
      backdropView = new ImageView(this);
      backdropView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      rootFrame.addView(backdropView,
          new FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT));
      // A bitmap from the intent shows at once when glass is enabled. Only the TV layout then also
      // starts a fresh load. Without one, or with glass off, loadBackdrop runs, and with glass off
      // it clears instead.
      Bitmap intentBackdrop = loadIntentBackdrop();
      if (intentBackdrop != null && backdropManager.isGlassEnabled()) {
        backdropView.setImageBitmap(intentBackdrop);
        if (isTvLayout()) {
          loadBackdrop();
        }
      } else {
        loadBackdrop();
      }
    }

    View overlay = new View(this);
    // The overlay sits between the backdrop and the content. The TV layout uses flat 0xB8000000,
    // black at about 72% alpha. Other pages use a vertical gradient from 0xF0000000 to 0xF5000000.
    overlay.setBackgroundDrawable(isTvLayout()
        ? new ColorDrawable(-1207959552)
        : new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { -268435456, -184549376 }));
    rootFrame.addView(overlay,
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    mainLayout = createColumn();
    mainLayout.setPadding(toPixels(48.0F), toPixels(isTvLayout() ? 30.0F : 28.0F),
        toPixels(48.0F), toPixels(16.0F));
    rootFrame.addView(mainLayout,
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    // In the TV layout, this second setPadding replaces the first and lowers the bottom padding
    // from 16 to 24 scaled. Clipping is also disabled.
    if (isTvLayout()) {
      mainLayout.setPadding(toPixels(48.0F), toPixels(30.0F),
          toPixels(48.0F), toPixels(24.0F));
      mainLayout.setClipChildren(false);
      mainLayout.setClipToPadding(false);
    }
    headerLayout = createRow();
    mainLayout.addView(headerLayout,
        new LinearLayout.LayoutParams(-1, toPixels(38.0F)));
    AlphaFadeView backButton =
        createIconButton("\u8fd4\u56de", "arrow-left", 18,
            new HomeTaskRunner(this, 3));
    headerLayout.addView(backButton,
        new LinearLayout.LayoutParams(toPixels(34.0F), toPixels(34.0F)));
    TextView title = createTextView("应用管理", 27);
    title.setPadding(toPixels(14.0F), 0, 0, 0);
    // Width 0 with weight 1 lets the title take whatever header width the back button leaves.
    headerLayout.addView(title,
        new LinearLayout.LayoutParams(0, -1, 1.0F));
  }

  @Override public void onDestroy() {
    // Removes this activity's entry from Toaster's static map. If the referenced Toaster is still
    // alive, its pending work is canceled and its queue emptied.
    Reference reference =
        (WeakReference) Toaster.instances.remove(this);
    Toaster manager = reference == null
        ? null
        : (Toaster) reference.get();
    if (manager != null) {
      manager.cancelAll();
      manager.queue.clear();
    }
    // Set before clearing, so any later loadBackdrop or runInBackground call returns without doing
    // anything.
    destroyed = true;
    if (backdropManager != null) {
      backdropManager.removeListener(this);
    }
    clearBackdrop();
    singleExecutor.shutdown();
    drawCallback = null;
    if (pendingAction != null) {
      pendingAction.run();
      pendingAction = null;
    }
    if (backgroundExecutor != null) {
      backgroundExecutor.shutdownNow();
    }
    super.onDestroy();
  }

  @Override public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the intent lets loadIntentBackdrop and clearBackdrop see the new extras; the
    // backdrop is then reloaded.
    setIntent(intent);
    pendingFocus = true;
    loadBackdrop();
  }

  @Override public void onResume() {
    super.onResume();
    if (backdropView != null) {
      loadBackdrop();
    }

    // The listener is added first, its update action runs once right away, and then the manager
    // may start an automatic check.
    UpdateManager.getInstance(this).listeners.add(
        lifecycleListener);
    lifecycleListener.runUpdateAction();
    UpdateManager.getInstance(this).maybeAutoCheck();

    if (pendingFocus && selectedIndex >= 0) {
      pendingFocus = false;
      getSelectedButton().requestFocus();
    }
  }

  @Override public void onStop() {
    // bitmapCache is this activity's Toaster, and its queued work is canceled whenever the page
    // stops.
    if (bitmapCache != null) {
      bitmapCache.cancelAll();
    }
    UpdateManager.getInstance(this).listeners.remove(
        lifecycleListener);
    if (menuPopup != null) {
      // Dismissed without notification while stopping.
      menuPopup.dismissSilently();
    }
    super.onStop();
  }

  @Override public final void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (isTvLayout()) {
      // The TV layout updates press feedback on the focused view whenever window focus changes.
      // Every focus change is logged, and gaining focus may trigger the one-time content report.
      QuietTvUtils.applyPressFeedback(getCurrentFocus(), hasFocus);
    }
    DiagnosticLog2.logInfo("input.window",
        "page=" + getClass().getSimpleName()
            + " " + InputEventLogger.describeWindowFocus(this));
    if (hasFocus) {
      reportContentReady();
    }
  }

  public boolean isPrimaryPage() {
    return true;
  }

  public final void clearBackdrop() {
    // With glass disabled, the backdrop extras are removed from the intent so a later
    // loadIntentBackdrop cannot bring back the old image. With glass enabled the extras stay.
    if (backdropManager != null && !backdropManager.isGlassEnabled()) {
      getIntent().removeExtra("backdrop");
      getIntent().removeExtra("backdrop-key");
    }
    if (backdropView != null) {
      // Canceling any running animation and restoring alpha to 1 leaves the view ready for the
      // next image. The bitmap is recycled only after the view stops pointing at it.
      backdropView.animate().cancel();
      backdropView.setImageDrawable(null);
      backdropView.setAlpha(1.0F);
    }
    if (backdropBitmap != null) {
      backdropBitmap.recycle();
      backdropBitmap = null;
    }
    backdropKey = null;
  }

  public final LinearLayout createColumn() {
    LinearLayout column = new LinearLayout(this);
    column.setOrientation(1);
    if (isTvLayout()) {
      column.setClipChildren(false);
    }
    return column;
  }

  /** Back on this page: the page closes. Pages with inner levels override it. */
  public void handleBack() {
    finish();
  }

  /** Asks the page to close, as a blocked or finished child page does. */
  public void onExitRequested() {
    finish();
  }

  /** Hook for a page that draws its own content over the backdrop; it redraws that content. */
  public void invalidateContent() {
  }

  public void openMaintenanceHelp() {
    startActivity(new Intent(this, MaintenanceHelpActivity.class));
  }

  public void drawContent(Canvas canvas) {
    // Draws the whole root view tree into the supplied canvas.
    rootFrame.draw(canvas);
  }

  public final void styleToggleButton(AlphaFadeView button, boolean selected) {
    // The rounded focus background needs the button to be enabled, focused and in a focused window
    // together. In every other state the flat fill is used. Selected buttons are filled with
    // 0xE6FFFFFF and get text 0xE6000000; unselected ones are transparent with white text.
    StateListDrawable stateList = new StateListDrawable();
    stateList.addState(
        new int[] {
          android.R.attr.state_enabled,
          android.R.attr.state_focused,
          android.R.attr.state_window_focused
        },
        new RoundedDrawable(uiScale, 12.0F, Color.TRANSPARENT,
            false));
    int fillColor = selected ? -419430401 : Color.TRANSPARENT;
    stateList.addState(new int[0],
        createGradientBackground(12.0F, fillColor, fillColor, Color.TRANSPARENT));
    button.setBackgroundDrawable(stateList);
    button.setTextColor(
        RoundedDrawable.buildStateList(selected ? -436207616 : -1));
  }

  public final Bitmap loadIntentBackdrop() {
    ThumbnailCache cacheInstance =
        ThumbnailCache.getInstance(this);
    // A missing key reads as -1, which matches the cache only if its version is also -1.
    long intentKey = getIntent().getLongExtra("backdrop-key", -1L);
    // The cache's version and bitmap are read under its own lock, so both come from the same
    // update. A match with a non-null bitmap wins; otherwise the Parcelable extra is returned,
    // which may be null.
    synchronized (cacheInstance) {
      if (intentKey == cacheInstance.version) {
        Bitmap cachedBitmap = cacheInstance.refreshSamplingBitmap;
        if (cachedBitmap != null) {
          return cachedBitmap;
        }
      }
    }
    return (Bitmap) getIntent().getParcelableExtra("backdrop");
  }

  public final void requestThumbnail(String mediaId) {
    // The media ID goes to this activity's Toaster queue with a fixed second argument of 4.
    Toaster.forActivity(this).enqueue(mediaId, 4);
  }

  /**
   * Tasks submitted after onDestroy are dropped. Before that they share the backdrop executor and
   * run one at a time in submission order.
   */
  public final void runInBackground(Runnable task) {
    if (destroyed) {
      return;
    }
    if (backgroundExecutor == null) {
      backgroundExecutor = Executors.newSingleThreadExecutor();
    }
    backgroundExecutor.execute(task);
  }

  public final Drawable createRoundBackground(float radius) {
    if (isTvLayout()) {
      // The fill 0x10FFFFFF is white at about 6% alpha. Outside the TV layout the second color is
      // 0x22FFFFFF, white at about 13%.
      return new RoundedDrawable(uiScale, radius, 285212671, false);
    }
    return RoundedButtonDrawable.create(285212671, 587202559, uiScale,
        radius);
  }

  public final void addSpacer(LinearLayout parent, float heightDp) {
    // Invisible view 1 pixel wide with the scaled height, used only to add vertical space.
    parent.addView(new View(this),
        new LinearLayout.LayoutParams(1, toPixels(heightDp)));
  }

  // Lets the static key helper reach the default dispatch of the superclass.
  private boolean superDispatchKeyEvent(KeyEvent event) {
    return super.dispatchKeyEvent(event);
  }
}
