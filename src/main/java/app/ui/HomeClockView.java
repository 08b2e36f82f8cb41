/*
 * Builds and maintains a home-screen header: a greeting with an optional avatar, a weather line, a
 * digital or analog clock, a date with a subtitle, a right-aligned row of up to four quick
 * buttons, and a movie info card. The constructor creates every child once. refresh() reads the
 * stored settings and places those children in one of two arrangements, "gallery" (a centred
 * vertical stack) or the default (a date row above a clock row), and returns early when neither
 * the settings nor its own state key has changed. setMovie, setWeather and updateGreeting store
 * their input and then call refresh. scheduleTick re-posts tickRunnable on whole seconds while a
 * seconds clock is showing. updateFocusState drives focusProgress, which applyFocusProgress turns
 * into a slide of the button row and a fade of the control button.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A FrameLayout whose three direct children (content column, button row, movie card) are placed
 * purely by dp margins. Later children draw above earlier ones.
 */
public final class HomeClockView extends FrameLayout {
	public final float density;
	public final boolean chinese;
	public final Typeface typeface;
	public final QuizSettingsStore settings;
	public final AvatarStore avatarStore;
	public final LinearLayout contentColumn;
	public final LinearLayout dateRow;
	public final LinearLayout clockRow;
	public final TextView greetingText;
	public final LinearLayout avatarRow;
	public final ThumbnailView avatarView;
	public final TextView weatherLabel;
	public final TextView timeText;
	public final ClockView3 analogClock;
	public final FrameLayout clockFrame;
	public final TextView dateText;
	public final TextView subtitleText;
	public final LinearLayout infoColumn;
	public final View divider;
	public final FrameLayout appRow;
	/**
	 * Always holds the four buttons made in the constructor. Index i shows homeButtons entry i,
	 * and buttons past the end of homeButtons are hidden.
	 */
	public final ArrayList<TextView> buttonViews = new ArrayList<>();
	/**
	 * Ordered button ids. refresh seeds it with "control" when empty and, after a successful store
	 * read, puts "control" last.
	 */
	public final ArrayList<String> homeButtons = new ArrayList<>();
	public final TextView emptyHint;
	public final LinearLayout movieCard;
	public final TextView movieTitle;
	public final TextView movieSubtitle;
	/**
	 * Either "" or revision:imageSha256 of the current movie. It is part of refresh's state key,
	 * so a new movie forces a full refresh.
	 */
	public String movieKey = "";
	/**
	 * Layout key the child tree was last built for. It starts empty and layoutKey always contains
	 * ':', so the first refresh always builds the tree.
	 */
	public String clockKey = "";
	/**
	 * Feeds refresh's vertical offset, extra = clamp(widthDp - 280, 0, 56). The default of 386
	 * gives the full 56.
	 */
	public float widthDp = 386;
	/**
	 * The shown/hidden state last decided for the button row. focusProgress is where its animation
	 * currently stands, from 0 (hidden) to 1 (shown).
	 */
	public boolean focused = true;
	public float focusProgress = 1;
	public ValueAnimator focusAnimator;
	/**
	 * When non-null it replaces the quick-control visibility setting in updateFocusState; the
	 * value "focus" means hide unless a button is engaged.
	 */
	public String focusTag;
	public final PollingTask tickRunnable = new PollingTask(15, this);
	/**
	 * Locale.US keeps ASCII digits whatever the device locale. updateGreeting sets both formats to
	 * the calendar's time zone.
	 */
	public final SimpleDateFormat minuteFormat = new SimpleDateFormat("HH:mm", Locale.US);
	public final SimpleDateFormat secondFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
	/**
	 * A non-null value overrides the "clock-style" preference in refresh.
	 */
	public String clockStyle;
	public boolean hasWeather;
	public boolean active;
	/**
	 * Year-month-day:zone of the last date written to dateText. subtitleKey is the same thing for
	 * subtitleText.
	 */
	public String dateKey = "";
	public String subtitleKey = "";
	/**
	 * The settings map and state key from the last full refresh. When both are unchanged, refresh
	 * does nothing.
	 */
	public HashMap settingsSnapshot;
	public String settingsKey;
	public final TouchModeListener touchModeListener;
	/**
	 * Creates every child view and styles it. Only contentColumn, appRow and movieCard get a
	 * parent here; the final refresh() attaches the rest to their containers.
	 */
	public HomeClockView(androidx.activity.ComponentActivity ctx, float density, boolean chinese, Typeface typeface) {
		super(ctx);
        this.touchModeListener = new TouchModeListener(this);
        this.density = density;
        this.chinese = chinese;
        this.typeface = typeface;
        this.settings = new QuizSettingsStore(ctx, 0);
        this.avatarStore = new AvatarStore(ctx);
        setClipChildren(false);
        setFocusable(false);
        this.contentColumn = new LinearLayout(ctx);
        this.contentColumn.setOrientation(1);
        // 510dp wide and -2 (WRAP_CONTENT, passed through because it is negative) tall, at 24dp
        // left and 32dp top.
        this.addLayoutChild(this.contentColumn, 510f, -2f, 24f, 32f);
        this.dateRow = new LinearLayout(ctx);
        this.dateRow.setGravity(16);
        this.clockRow = new LinearLayout(ctx);
        this.clockRow.setGravity(16);
        // Weight 600 also selects the bold fallback in createLabel below API 28.
        this.greetingText = this.createLabel(14, 600, -1);
        this.greetingText.setLetterSpacing(0.14f);
        this.greetingText.setMaxWidth(this.dp(288f));
        this.avatarRow = new LinearLayout(ctx);
        this.avatarRow.setGravity(16);
        this.avatarRow.setFocusable(false);
        this.avatarView = new ThumbnailView(ctx);
        this.avatarRow.addView(this.avatarView, new LinearLayout.LayoutParams(this.dp(28f), this.dp(28f)));
        this.avatarRow.addView(this.greetingText, new LinearLayout.LayoutParams(-2, -1));
        this.weatherLabel = this.createLabel(14, 400, -1);
        this.weatherLabel.setCompoundDrawablePadding(this.dp(6f));
        this.timeText = this.createLabel(50, 400, -1);
        // "tnum" asks for tabular figures, so every digit has the same width and the time does not
        // shift as the digits change.
        this.timeText.setTypeface(Typeface.create("sans-serif", 0));
        this.timeText.setFontFeatureSettings("tnum");
        this.clockFrame = new FrameLayout(ctx);
        // The digital text and the analog clock share clockFrame, and refresh shows exactly one of
        // them.
        this.clockFrame.addView(this.timeText, new FrameLayout.LayoutParams(-2, -1));
        this.analogClock = new ClockView3(ctx);
        this.analogClock.setVisibility(8);
        this.clockFrame.addView(this.analogClock, new FrameLayout.LayoutParams(-1, -1));
        this.dateText = this.createLabel(14, 500, -1);
        this.dateText.setLetterSpacing(0.08f);
        this.subtitleText = this.createLabel(12, 400, -570425345);
        this.infoColumn = new LinearLayout(ctx);
        this.infoColumn.setOrientation(1);
        this.infoColumn.setGravity(16);
        this.infoColumn.addView(this.dateText, new LinearLayout.LayoutParams(-1, this.dp(22f)));
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(-1, this.dp(18f));
        subtitleParams.topMargin = this.dp(2f);
        this.infoColumn.addView(this.subtitleText, subtitleParams);
        this.divider = new View(ctx);
        this.divider.setBackgroundColor(1895825407);
        this.appRow = new FrameLayout(ctx);
        this.appRow.setClipChildren(false);
        this.appRow.setClipToPadding(false);
        // 125.76dp is 2 × 45.12 + 35.52, the span of three buttons. refresh later resizes the row
        // to fit the real button count.
        this.addLayoutChild(this.appRow, 125.76f, 35.52f, 0f, 24f);
        int i = 0;
        // Four 35.52dp square buttons on a 45.12dp pitch, which leaves a 9.6dp gap. refresh
        // rewrites these left margins to right-align the row.
        while (i < 4) {
            TextView button = this.createLabel(14, 400, -1);
            button.setGravity(17);
            button.setBackgroundDrawable(new RoundedDrawable(density, 999f, 999f, 771751936, 1308622847, false, false));
            button.setOnHoverListener(new HoverListener(this));
            this.buttonViews.add(button);
            FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(this.dp(35.52f), this.dp(35.52f));
            buttonParams.leftMargin = this.dp(((float)i) * 45.12f);
            this.appRow.addView(button, buttonParams);
            ++i;
        }
        this.emptyHint = this.createLabel(12, 400, -1);
        this.emptyHint.setGravity(17);
        // INVISIBLE keeps the hint's space in the layout, unlike GONE.
        this.emptyHint.setVisibility(TextView.INVISIBLE);
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(this.dp(120f), this.dp(26f));
        // 39dp puts the hint just below the 35.52dp buttons.
        hintParams.topMargin = this.dp(39f);
        this.appRow.addView(this.emptyHint, hintParams);
        this.movieCard = new LinearLayout(ctx);
        this.movieCard.setOrientation(1);
        this.movieCard.setFocusable(false);
        this.movieCard.setVisibility(LinearLayout.GONE);
        // The card starts GONE. refresh shows it and repositions it once a movie key is set.
        this.addLayoutChild(this.movieCard, 360f, -2f, 50f, 148f);
        this.movieTitle = this.createLabel(24, 500, -1);
        this.movieTitle.setGravity(8388627);
        this.movieSubtitle = this.createLabel(14, 400, -1);
        this.movieSubtitle.setSingleLine(false);
        this.movieSubtitle.setMaxLines(3);
        this.movieSubtitle.setLineSpacing(this.dp(3f), 1f);
        this.movieSubtitle.setGravity(8388659);
        TextView[] shadowed = new TextView[]{this.movieTitle, this.movieSubtitle,};
        int shadowedCount = shadowed.length;
        int index = 0;
        while (index < shadowedCount) {
            // A 3dp blur and a 1dp downward offset on the title and the summary.
            shadowed[index].setShadowLayer(this.dp(3f), 0f, this.dp(1f), -872415232);
            ++index;
        }
        this.movieCard.addView(this.movieTitle, new LinearLayout.LayoutParams(-1, this.dp(32f)));
        LinearLayout.LayoutParams movieSubtitleParams = new LinearLayout.LayoutParams(-1, -2);
        movieSubtitleParams.topMargin = this.dp(6f);
        this.movieCard.addView(this.movieSubtitle, movieSubtitleParams);
        // Set before refresh() so the listener is already in place when refresh calls
        // avatarView.setImage.
        this.avatarView.loadListener = new DeferredAction2(1, this);
        this.refresh();
    }

    /**
     * A View can have only one parent, and adding one that still has a parent throws
     * IllegalStateException. Views without a parent are left as they are.
     */
    public static void removeFromParent(View view) {
		if(view.getParent() != null) {
			((ViewGroup)view.getParent()).removeView(view);
		}
    }
	/**
	 * Detaches the view, then adds it with sizes given in dp. Negative sizes pass through
	 * unchanged as MATCH_PARENT (-1) or WRAP_CONTENT (-2). For example, width 112 at density 2
	 * becomes 224px.
	 */
	public final void addViewWithMargin(LinearLayout linearLayout, View view, int width, int height, int topMargin) {
		HomeClockView.removeFromParent(view);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            width < 0 ? width : this.dp(((float)width)),
            height < 0 ? height : this.dp(((float)height)));
        layoutParams.topMargin = this.dp(((float)topMargin));
        linearLayout.addView(view, layoutParams);
    }
	/**
	 * Applies every setting to the layout: movie card placement, a tree rebuild when layoutKey
	 * changes, sizes and gravity, visibility, header spacing, quick buttons, and finally focus
	 * state and ticking. Most layout params are compared before being set, which avoids a new
	 * layout request on every call.
	 */
	public final void refresh() {
        Map all = this.getContext().getSharedPreferences("desktop-settings", 0).getAll();
        // Collects the inputs that do not live in "desktop-settings". Any new input that affects
        // layout has to be added here, or refresh will skip it as unchanged.
        String stateKey = this.clockStyle + ":" + this.hasWeather + ":" + this
            .getContext()
            .getSharedPreferences("weather", 0)
            .getBoolean("enabled", true) + ":" + this.movieKey + ":" + this.widthDp + ":" + this.avatarView
            .getVisibility() + ":" + (this.subtitleText.length() > 0);
        // settingsSnapshot starts null, and a map never equals null, so the first call always goes
        // through.
        if(all.equals(this.settingsSnapshot) && stateKey.equals(this.settingsKey)) {
            return;
        }
        // Keeps its own copy of the map to compare against on the next call.
        this.settingsSnapshot = new HashMap(all);
        this.settingsKey = stateKey;
        QuizSettingsStore store = this.settings;
        SharedPreferences prefs = (SharedPreferences) store.primary;
        boolean gallery = "gallery".equals(store.getHomeLayout());
        String style = this.clockStyle;
        if(style == null) {
            // Fall back to the stored style, or digital when it is unknown.
            style = prefs.getString("clock-style", "digital");
            // A stored name that is not in QuizSettingsStore.clockStyles also falls back to
            // digital.
            if(!Arrays.asList(QuizSettingsStore.clockStyles).contains(style)) {
                style = "digital";
            }
        }
        boolean digital = "digital".equals(style);
        // Only the layout name and digital-versus-analog change which containers the views sit in,
        // so only they trigger a rebuild.
        String layoutKey = store.getHomeLayout() + ":" + !digital;
        boolean analogShown = !digital && store.isShowTime();
        this.movieCard.setVisibility(!this.movieKey.isEmpty() && prefs.getBoolean("show-movie-info", true) ? 0 : 8);
        // Compact mode, gallery with the movie card showing, shrinks the clock and the gaps so
        // both fit.
        boolean compact = gallery && this.movieCard.getVisibility() == 0;
        // Worked values: widthDp 386 gives min(56, 106) = 56; 300 gives 20; 250 gives 0.
        int extra = (int)Math.max(0f, Math.min(56f, this.widthDp - 280f));
        FrameLayout.LayoutParams movieParams = (FrameLayout.LayoutParams)this.movieCard.getLayoutParams();
        int movieWidth = this.dp(gallery ? 420f : 360f);
        int movieLeft = this.dp(gallery ? 270f : 50f);
        // In gallery the card sits at extra + 204dp, so 260dp at the default width. Otherwise it
        // sits at 190dp below an analog clock and at 148dp in all other cases.
        int movieTop = this.dp(gallery ? extra + 204 : (analogShown ? 190f : 148f));
        if(movieParams.width != movieWidth || movieParams.leftMargin != movieLeft || movieParams.topMargin != movieTop) {
            movieParams.width = movieWidth;
            movieParams.leftMargin = movieLeft;
            movieParams.topMargin = movieTop;
            this.movieCard.setLayoutParams(movieParams);
        }
        this.movieTitle.setTextSize(0, this.dp(gallery ? 18f : 24f));
        this.movieTitle.setGravity(gallery ? 17 : 8388627);
        this.movieSubtitle.setTextSize(0, this.dp(gallery ? 12f : 14f));
        // Three summary lines only in the default layout without an analog clock; every other case
        // allows two.
        this.movieSubtitle.setMaxLines(!gallery && !analogShown ? 3 : 2);
        this.movieSubtitle.setGravity((gallery ? 1 : 8388611) | 48);
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams)this.movieTitle.getLayoutParams();
        LinearLayout.LayoutParams subtitleParams = (LinearLayout.LayoutParams)this.movieSubtitle.getLayoutParams();
        int titleHeight = this.dp(gallery ? 26f : 32f);
        int subtitleTop = this.dp(gallery ? 4f : 6f);
        if(titleParams.height != titleHeight) {
            titleParams.height = titleHeight;
            this.movieTitle.setLayoutParams(titleParams);
        }
        if(subtitleParams.topMargin != subtitleTop) {
            subtitleParams.topMargin = subtitleTop;
            this.movieSubtitle.setLayoutParams(subtitleParams);
        }
        if(!this.clockKey.equals(layoutKey)) {
        // Detaches every piece from whichever container it was in before: contentColumn, dateRow
        // or clockRow.
        this.removeFromParent(this.avatarRow);
        this.removeFromParent(this.weatherLabel);
        this.removeFromParent(this.clockFrame);
        this.removeFromParent(this.infoColumn);
        this.removeFromParent(this.divider);
        this.removeFromParent(this.dateRow);
        this.removeFromParent(this.clockRow);
        this.contentColumn.removeAllViews();
        if(gallery) {
            // Gallery stacks avatar row, clock, date column and weather vertically. The gaps
            // between them are set later, in the spacing loop.
            this.addViewWithMargin(this.contentColumn, this.avatarRow, -2, 28, 0);
            // A digital clock takes the full width at 86dp tall; an analog clock is a 112dp
            // square.
            this.addViewWithMargin(this.contentColumn, this.clockFrame, digital ? -1 : 112, digital ? 86 : 112, 0);
            this.addViewWithMargin(this.contentColumn, this.infoColumn, -1, -2, 0);
            this.addViewWithMargin(this.contentColumn, this.weatherLabel, -2, 26, 3);
        }
        else {
            // The default layout has two rows. dateRow holds the avatar header and the weather;
            // clockRow holds the clock, the divider and the date column.
            this.addViewWithMargin(this.contentColumn, this.dateRow, -1, 28, 0);
            this.addViewWithMargin(this.dateRow, this.avatarRow, -2, -1, 0);
            this.removeFromParent(this.weatherLabel);
            // Width 0 with weight 1 lets the weather take the rest of the row.
            this.dateRow.addView(this.weatherLabel, new LinearLayout.LayoutParams(0, -1, 1f));
            this.addViewWithMargin(this.contentColumn, this.clockRow, -1, digital ? 64 : 110, 3);
            this.addViewWithMargin(this.clockRow, this.clockFrame, digital ? -2 : 110, -1, 0);
            this.addViewWithMargin(this.clockRow, this.divider, 1, 28, 0);
            // The side margins are set afterwards because addViewWithMargin only sets a top
            // margin.
            LinearLayout.LayoutParams dividerParams = (LinearLayout.LayoutParams)this.divider.getLayoutParams();
            dividerParams.leftMargin = this.dp(16f);
            dividerParams.rightMargin = this.dp(16f);
            this.removeFromParent(this.infoColumn);
            this.clockRow.addView(this.infoColumn, new LinearLayout.LayoutParams(0, -1, 1f));
        }
        FrameLayout.LayoutParams timeParams = (FrameLayout.LayoutParams)this.timeText.getLayoutParams();
        // MATCH_PARENT in gallery, so the centred gravity centres the time across the column;
        // WRAP_CONTENT in the row layout.
        timeParams.width = gallery ? -1 : -2;
        this.timeText.setLayoutParams(timeParams);
        this.clockKey = layoutKey;
        }
        LinearLayout.LayoutParams clockRowParams = (LinearLayout.LayoutParams)this.clockRow.getLayoutParams();
        if(!gallery) {
            // Runs on every pass because isShowTime is not part of layoutKey. The row is 110dp
            // only for an analog clock that is actually shown, and 64dp otherwise.
            int clockRowHeight = this.dp(!digital && store.isShowTime() ? 110f : 64f);
            if(clockRowParams.height != clockRowHeight) {
                clockRowParams.height = clockRowHeight;
                this.clockRow.setLayoutParams(clockRowParams);
            }
        }
        if(gallery) {
            LinearLayout.LayoutParams frameParams = (LinearLayout.LayoutParams)this.clockFrame.getLayoutParams();
            int frameWidth = this.dp(compact ? 80f : 112f);
            // An analog clock stays square (80 × 80dp compact, else 112 × 112). A digital clock is
            // full width at 64 or 86dp.
            int frameHeight = digital ? this.dp(compact ? 64f : 86f) : frameWidth;
            if(digital) {
                frameWidth = -1;
            }
            if(frameParams.width != frameWidth || frameParams.height != frameHeight) {
                frameParams.width = frameWidth;
                frameParams.height = frameHeight;
                this.clockFrame.setLayoutParams(frameParams);
            }
        }
        this.contentColumn.setGravity((gallery ? 1 : 8388611) | 48);
        // Gravity 17 centres the text in gallery; 16 centres it only vertically in the row layout.
        TextView[] labels = new TextView[]{this.greetingText, this.timeText, this.dateText, this.subtitleText, this.weatherLabel,};
        int labelCount = labels.length;
        int i = 0;
        while(i < labelCount) {
            labels[i].setGravity(gallery ? 17 : 16);
            ++i;
        }
        // The time is 58dp (compact) or 79dp in gallery, and 50dp in rows.
        this.timeText.setTextSize(0, this.dp(gallery ? (compact ? 58 : 79) : 50f));
        // The text size is set on the line before, so the measurement uses the new size. The
        // minimum width fits the widest possible time, which stops the divider from moving as the
        // digits change; gallery drops the minimum.
        this.timeText.setMinWidth(gallery ? 0 : ((int)Math.ceil((double)this.timeText.getPaint().measureText(store.isShowSeconds() ? "88:88:88" : "88:88"))));
        this.subtitleText.setTextSize(0, this.dp(gallery ? 13f : 12f));
        labels = new TextView[]{this.greetingText, this.dateText, this.weatherLabel,};
        labelCount = labels.length;
        i = 0;
        while(i < labelCount) {
            labels[i].setTextSize(0, this.dp(gallery ? 15f : 14f));
            ++i;
        }
        this.greetingText.setLetterSpacing(gallery ? 0.02f : 0.14f);
        this.dateText.setLetterSpacing(gallery ? 0.02f : 0.08f);
        FrameLayout.LayoutParams columnParams = (FrameLayout.LayoutParams)this.contentColumn.getLayoutParams();
        int columnWidth = this.dp(gallery ? 538f : 510f);
        int columnLeft = this.dp(gallery ? 211f : 24f);
        float columnTopDp;
        // Content top in gallery: extra + 8dp in compact mode, 75dp (digital) or 24dp (analog)
        // with the time shown, and 97dp with no clock. The row layout always uses 32dp.
        if(gallery) {
            if(compact) {
                columnTopDp = extra + 8;
            }
            else if(store.isShowTime()) {
                columnTopDp = digital ? 75f : 24f;
            }
            else {
                columnTopDp = 97f;
            }
        }
        else {
            columnTopDp = 32f;
        }
        int columnTop = this.dp(columnTopDp);
        if(columnParams.width != columnWidth || columnParams.leftMargin != columnLeft || columnParams.topMargin != columnTop) {
            columnParams.width = columnWidth;
            columnParams.leftMargin = columnLeft;
            columnParams.topMargin = columnTop;
            this.contentColumn.setLayoutParams(columnParams);
        }
        this.greetingText.setVisibility(store.isGreetingEnabled() ? 0 : 8);
        this.clockFrame.setVisibility(store.isShowTime() ? 0 : 8);
        this.timeText.setVisibility(digital ? 0 : 8);
        ClockView3 clock = this.analogClock;
        clock.setVisibility(digital ? 8 : 0);
        // clock.dark is set to whether the style is "analog-light", and the clock is redrawn only
        // when that value changes.
        boolean light = "analog-light".equals(style);
        if(clock.dark != light) {
            clock.dark = light;
            clock.invalidate();
        }
        this.infoColumn.setVisibility(store.isShowDate() ? 0 : 8);
        // The subtitle shows only when lunar dates are enabled and updateGreeting has put text
        // into it.
        this.subtitleText.setVisibility(store.isShowLunarDate() && this.subtitleText.length() > 0 ?
            0 : 8);
        File avatarFile = null;
        // The avatar file is used only when the feature is on, the name passes isValidFileName and
        // the path is an existing regular file. Otherwise setImage gets null.
        if(prefs.getBoolean("greeting-avatar-enabled", false)) {
            String avatarName = store.getGreetingAvatarFile();
            File candidate;
            if(AvatarStore.isValidFileName(avatarName)) {
                candidate = new File(this.avatarStore.directory, avatarName);
            }
            else {
                candidate = null;
            }
            if(candidate != null && candidate.isFile()) {
                avatarFile = candidate;
            }
        }
        this.avatarView.setImage(avatarFile, prefs.getBoolean("greeting-avatar-enabled", false));
        // Read only after setImage has run. Avatar visibility is also part of the state key, so a
        // change here lets the next refresh through.
        boolean avatarShown = this.avatarView.getVisibility() == 0;
        boolean headerShown = store.isGreetingEnabled() || avatarShown;
        LinearLayout.LayoutParams greetingParams = (LinearLayout.LayoutParams)this.greetingText.getLayoutParams();
        // An 8dp gap only when both the avatar and the greeting are shown.
        int greetingLeft = avatarShown && store.isGreetingEnabled() ? this.dp(8f) : 0;
        if(greetingParams.leftMargin != greetingLeft) {
            greetingParams.leftMargin = greetingLeft;
            this.greetingText.setLayoutParams(greetingParams);
        }
        this.avatarRow.setVisibility(headerShown ? 0 : 8);
        LinearLayout.LayoutParams avatarRowParams = (LinearLayout.LayoutParams)this.avatarRow.getLayoutParams();
        // The header is 28dp tall with an avatar and 22dp without. It applies to avatarRow in
        // gallery and to dateRow in the row layout.
        int headerHeight = this.dp(avatarShown ? 28f : 22f);
        if(gallery && avatarRowParams.height != headerHeight) {
            avatarRowParams.height = headerHeight;
            this.avatarRow.setLayoutParams(avatarRowParams);
        }
        if(!gallery) {
            LinearLayout.LayoutParams dateRowParams = (LinearLayout.LayoutParams)this.dateRow.getLayoutParams();
            if(dateRowParams.height != headerHeight) {
                dateRowParams.height = headerHeight;
                this.dateRow.setLayoutParams(dateRowParams);
            }
        }
        // The weather shows when a report exists and the "weather" preference "enabled" is true
        // (its default).
        this.weatherLabel.setVisibility(this.hasWeather && this.getContext().getSharedPreferences("weather", 0).getBoolean("enabled", true) ? 0 : 8);
        // A visible item gets a top gap (8dp, or 4dp compact) only when some visible item sits
        // above it, so the first visible item starts flush. For example, with the avatar row gone
        // the clock gets 0 and the date column gets 8dp.
        if(gallery) {
            View[] stacked = new View[]{this.avatarRow, this.clockFrame, this.infoColumn, this.weatherLabel,};
            boolean visibleAbove = false;
            int index = 0;
            while(index < 4) {
                View item = stacked[index];
                LinearLayout.LayoutParams itemParams = (LinearLayout.LayoutParams)item.getLayoutParams();
                int spacing;
                if(visibleAbove && item.getVisibility() == 0) {
                    spacing = this.dp(compact ? 4f : 8f);
                }
                else {
                    spacing = 0;
                }
                if(itemParams.topMargin != spacing) {
                    itemParams.topMargin = spacing;
                    item.setLayoutParams(itemParams);
                }
                if(item.getVisibility() == 0) {
                    visibleAbove = true;
                }
                ++index;
            }
        }
        else {
            // Row layout visibility: dateRow is hidden when it has neither header nor weather,
            // clockRow when time and date are both off, and the divider unless both are on.
            this.dateRow.setVisibility(!headerShown && this.weatherLabel.getVisibility() != 0 ? 8 : 0);
            this.clockRow.setVisibility(!store.isShowTime() && !store.isShowDate() ? 8 : 0);
            this.divider.setVisibility(store.isShowTime() && store.isShowDate() ? 0 : 8);
            LinearLayout.LayoutParams weatherParams = (LinearLayout.LayoutParams)this.weatherLabel.getLayoutParams();
            int weatherLeft = headerShown ? this.dp(16f) : 0;
            if(weatherParams.leftMargin != weatherLeft) {
                weatherParams.leftMargin = weatherLeft;
                this.weatherLabel.setLayoutParams(weatherParams);
            }
        }
        // Hides the whole column when none of header, weather, time or date would show.
        this.contentColumn.setVisibility(!headerShown && this.weatherLabel.getVisibility() != 0 && !store.isShowTime() && !store.isShowDate() ? 8 : 0);
        // Seeded so that a failed first read still leaves the control button.
        if(this.homeButtons.isEmpty()) {
            this.homeButtons.add("control");
        }
        try {
        List buttons = new HomeButtonStore(this.getContext()).getButtons().buttons;
        ArrayList arrayList = new ArrayList(buttons);
		// "settings" is dropped and "control" is moved to the end, so control is always the
		// rightmost button.
		arrayList.remove("settings");
        arrayList.remove("control");
        arrayList.add("control");
        this.homeButtons.clear();
        this.homeButtons.addAll(arrayList);
        }
        catch(IOException exception) {
            // A failed read keeps the previous list instead of clearing the row.
            DiagnosticLog2.logInfo("home.buttons.unavailable", "keep existing view");
        }
        int count = this.homeButtons.size();
        FrameLayout.LayoutParams rowParams = (FrameLayout.LayoutParams)this.appRow.getLayoutParams();
        int last = count - 1;
        // Sized to the visible buttons with a three-button minimum. Four buttons give 3 × 45.12 +
        // 35.52 = 170.88dp; one gives max(125.76, 35.52) = 125.76dp.
        rowParams.width = this.dp(Math.max(125.76f, ((float)last) * 45.12f + 35.52f));
        rowParams.leftMargin = 0;
        rowParams.rightMargin = this.dp(24f);
        // Top-right gravity with a 24dp right margin anchors the row to the right edge.
        rowParams.gravity = 53;
        this.appRow.setLayoutParams(rowParams);
        int index = 0;
        while(index < this.buttonViews.size()) {
            TextView button = (TextView)this.buttonViews.get(index);
            boolean shown = index < count;
            button.setVisibility(shown ? 0 : 8);
            if(shown) {
                String str = (String)this.homeButtons.get(index);
                // The tag caches the id, so the icon and description are rebuilt only when a
                // slot's id changes.
                if(!str.equals(button.getTag())) {
                    button.setTag(str);
                    button.setContentDescription(HomeButtonStore.buttonLabel(str, this.chinese));
                    // "control" maps to header-control, "settings" to desktop-layout, and any
                    // other id to QuickControlsPanel.iconNameFor(id).
                    this.setIconFor(button, !str.equals("control") ? (!str.equals("settings") ? QuickControlsPanel.iconNameFor(str) : "desktop-layout") : "header-control");
                }
                FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams)button.getLayoutParams();
                // Right-aligns the buttons from the row's right edge. With two buttons in a
                // 125.76dp row, button 1 sits at 90.24dp and button 0 at 45.12dp, each rounded to
                // pixels separately.
                int left = rowParams.width - buttonParams.width - this.dp(((float)(last - index)) * 45.12f);
                if(buttonParams.leftMargin != left) {
                    buttonParams.leftMargin = left;
                    button.setLayoutParams(buttonParams);
                }
            }
            ++index;
        }
        this.appRow.setVisibility(count == 0 ? 8 : 0);
        this.updateFocusState();
        this.scheduleTick();
    }
	/**
	 * Swaps every button's RoundedDrawable for a DockDrawable tied to painter and frameLayout.
	 * refresh never resets backgrounds, so the swap lasts.
	 */
	public final void bindFocusBackgrounds(CanvasPainter painter, FrameLayout frameLayout) {
		Iterator iterator = this.buttonViews.iterator();
        while(iterator.hasNext()) {
            Object button = iterator.next();
            ((TextView)button).setBackgroundDrawable(new DockDrawable(painter, ((View)button), 
                frameLayout, this.density, true, 0));
        }
    }
    /**
     * shouldTick requires active, so clearing it stops the seconds tick at the next scheduleTick.
     */
    public final void setActive(boolean active) {
        this.active = active;
        this.scheduleTick();
    }
	public final void updateFocusState() {
		if(this.appRow == null) {
        return;
    }
        // The base decision comes from focusTag or, when that is null, the stored quick-control
        // visibility; "focus" means hidden.
        boolean shown = this.focusTag != null ? !"focus".equals(this.focusTag) : !"focus"
            .equals(this.settings.getQuickControlVisibility());
        Iterator iterator = this.buttonViews.iterator();
        while(iterator.hasNext()) {
            TextView button = (TextView)iterator.next();
            if(button.getVisibility() != 0) {
                continue;
            }

            // Any visible button that is activated, focused, selected or hovered forces the row to
            // show. So does a clickable control button in touch mode.
            shown |= button.isActivated() || button.isFocused() || button.isSelected() || button.isHovered();
            if("control".equals(button.getTag())) {
                shown |= button.isClickable() && this.isInTouchMode();
            }
        }

        // Animates only when animation is allowed and the window is focused and visible; otherwise
        // it jumps to the target.
        boolean animate = ViewAnimations.isAnimatable(((View)this)) && this.hasWindowFocus() && this.getWindowVisibility() == View.VISIBLE;
        float target;
        if(shown) {
            target = 1;
        }
        else {
            target = 0;
        }

        // On a state change, any running animation is cancelled first. Its duration scales with
        // the distance left, 180ms × |target − progress| with a 1ms minimum: going from 0.25 to 1
        // takes 135ms.
        if(this.focused != shown) {
            this.focused = shown;
            ValueAnimator previous = this.focusAnimator;
            this.focusAnimator = null;
            if(previous != null) {
                previous.cancel();
            }

            if(!animate) {
                this.applyFocusProgress(target);
                return;
            }

            this.focusAnimator = ValueAnimator.ofFloat(new float[]{this.focusProgress, target});
            this.focusAnimator.setDuration(((long)Math.max(1, Math.round(180f * Math.abs(target - this.focusProgress)))));
            this.focusAnimator.setInterpolator(Easings.STANDARD_EASING);
            this.focusAnimator.addUpdateListener(new AnimationUpdater(4, this));
            this.focusAnimator.addListener(new AnimationEndListener(this, target));
            this.focusAnimator.start();
            return;
        }

        // With no state change, a running animation that can no longer play is cancelled. With no
        // animator left, the target is applied directly, keeping progress in sync.
        ValueAnimator running = this.focusAnimator;
        if(running != null && !animate) {
            this.focusAnimator = null;
            if(running != null) {
                running.cancel();
            }
        }

        if(this.focusAnimator == null) {
            this.applyFocusProgress(target);
        }
    }
	/**
	 * At progress 0 the row shifts right by one 45.12dp pitch and the control button is
	 * transparent; at 1 both are back in place. Other buttons stay fully opaque. Visible buttons
	 * are redrawn only when the row actually moved.
	 */
	public final void applyFocusProgress(float progress) {
		this.focusProgress = progress;
        float offset = this.dp(45.12f) * (1f - progress);
        boolean moved = this.appRow.getTranslationX() != offset;
        this.appRow.setTranslationX(offset);
        Iterator iterator = this.buttonViews.iterator();
        while(iterator.hasNext()) {
            Object button = iterator.next();
            ((TextView)button).setAlpha("control".equals(((View)button).getTag()) ? progress : 1f);

            if(!moved) {
                continue;
            }

            if(((View)button).getVisibility() != 0) {
                continue;
            }

            ((View)button).invalidate();
        }
    }

    /**
     * The key is revision:imageSha256, or "" for null. An unchanged key returns at once, so a
     * title or summary change that keeps both values is not applied.
     */
    public final void setMovie(CinemaFeed movie) {
        String key;
        if(movie == null) {
            key = "";
        }
        else {
            key = movie.revision + ":" + movie.imageSha256;
        }

        if(key.equals(this.movieKey)) {
            return;
        }

        this.movieKey = key;
        // The card is shown only when a movie exists and "show-movie-info" is true (its default).
        // refresh recomputes the same rule.
        boolean visible = movie != null && ((SharedPreferences)this.settings.primary).getBoolean("show-movie-info", true);
        this.movieCard.setVisibility(visible ? 0 : 8);
        String title = movie == null ? "" : movie.title;
        this.movieTitle.setText(title);
        String subtitle = movie != null ? movie.summary : "";
        this.movieSubtitle.setText(subtitle);
        this.refresh();
    }

    /**
     * Width, height and margins are all converted from dp. Negative sizes pass through as layout
     * constants such as WRAP_CONTENT.
     */
    public final void addLayoutChild(ViewGroup parent, float pixelWidth, float pixelHeight, float leftMarginDp, float topMarginDp) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				(int) (pixelWidth < 0.0F ? (int)pixelWidth : dp(pixelWidth)),
				(int) (pixelHeight < 0.0F ? (int)pixelHeight : dp(pixelHeight)));
        params.leftMargin = dp(leftMarginDp);
        params.topMargin = dp(topMarginDp);
        addView(parent, params);
    }
	/**
	 * Rounds to the nearest pixel: 35.52dp at density 1.5 is 53.28, which becomes 53px.
	 */
	public final int dp(float dp) {
        return Math.round((dp * this.density));
    }
	public final boolean shouldTick() {
		PowerManager powerManager = ((PowerManager)this.getContext().getSystemService("power"));
		// The tick runs only when the view is active, attached, in a visible window, shown, and
		// set to show both the time and seconds, and the screen is on.
		boolean should = this.active && this.getWindowToken() != null && this.getWindowVisibility() == 0 && this.isShown() && this.settings.isShowTime() && this.settings.isShowSeconds();
		return powerManager != null && should && powerManager.isScreenOn()
		;
    }

    /**
     * Two specific resource ids map to the ethernet and wifi icon names; any other value gets
     * header-wifi-off.
     */
    public final void setNetworkIcon(TextView textView, int iconRes) {
		this.setIconFor(textView, iconRes == 2131099675 ? "header-ethernet" : (iconRes == 2131099700 ? "header-wifi" : "header-wifi-off"));
    }

    /**
     * An 18dp icon, with equal side padding that centres it in a 35.52dp button. At density 2 that
     * is (71 − 36) / 2 = 17px per side.
     */
    public final void setIconFor(TextView textView, String iconName) {
        Drawable vectorIcon = new VectorIcon(iconName);
        int size = this.dp(18f);
        vectorIcon.setBounds(0, 0, size, size);
        int padding = (this.dp(35.52f) - size) / 2;
        textView.setPadding(padding, 0, padding, 0);
        textView.setCompoundDrawables(vectorIcon, null, null, null);
    }

    // Ticks on each whole second while the seconds clock is visible.
    public final void scheduleTick() {
        PollingTask tick = this.tickRunnable;
        // Removing the pending post first means repeated calls never queue two ticks.
        this.removeCallbacks(tick);
		if(this.settings != null && this.timeText != null && this.shouldTick()) {
        this.updateClock(Calendar.getInstance());
            // Waits until the next whole second: at a millisecond remainder of 250, the delay is
            // 750ms.
            this.postDelayed(tick, 1000L - System.currentTimeMillis() % 1000L);
        }
    }

    /**
     * Chinese mode uses the system sans-serif; otherwise it uses the supplied typeface. API 28 and
     * later get the exact weight; earlier versions fall back to bold at weight 600 or above.
     * Labels are single-line, ellipsized at the end, and have no font padding.
     */
    public final TextView createLabel(int sizeDp, int fontWeight, int color) {
        TextView textView = new TextView(getContext());
        textView.setText("");
        textView.setTextColor(color);
        textView.setTextSize(0, dp(sizeDp));
        Typeface baseTypeface = chinese ? Typeface.create("sans-serif", 0) : typeface;
        int boldStyle = 1;
        if(Build.VERSION.SDK_INT >= 28) {
            textView.setTypeface(Typeface.create(baseTypeface, fontWeight, false));
        }
        else {
            Typeface styled = fontWeight >= 600 ? Typeface.create(baseTypeface, boldStyle) : Typeface
                .create(baseTypeface, 0);
            textView.setTypeface(styled);
        }

        textView.setIncludeFontPadding(false);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(16);
        return textView;
    }

    /**
     * Registers the touch-mode listener and re-checks focus and ticking, since both depend on
     * being attached.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnTouchModeChangeListener(touchModeListener);
        updateFocusState();
        scheduleTick();
    }

    /**
     * Stops ticks and any animation, then snaps the buttons to the final shown or hidden state so
     * the row is not left mid-animation. The listener is removed only while the observer is still
     * alive.
     */
    @Override
    public final void onDetachedFromWindow() {
        this.removeCallbacks(this.tickRunnable);
        ValueAnimator animator = this.focusAnimator;
        this.focusAnimator = null;
        if(animator != null) {
            animator.cancel();
        }

        this.applyFocusProgress(this.focused ? 1f : 0f);
        if(this.getViewTreeObserver().isAlive()) {
            this.getViewTreeObserver().removeOnTouchModeChangeListener(this.touchModeListener);
        }

        super.onDetachedFromWindow();
    }

    /**
     * shouldTick checks isShown, so a visibility change can start or stop the tick.
     */
    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        scheduleTick();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Iterator iterator = this.buttonViews.iterator();
        while(iterator.hasNext()) {
            Object button = iterator.next();
            boolean pressed = false;
            if(hasFocus) {
                pressed = ((View)button).isFocused() || ((View)button).isActivated();
            }

            QuietTvUtils.applyPressFeedback(((View)button), pressed);
        }

        this.updateFocusState();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateFocusState();
        scheduleTick();
    }

    /**
     * The greeting comes from settings.getGreetingText, given a welcome phrase or "", and falls
     * back to the hour-based greeting when the result is empty. The date text is rebuilt only when
     * the day or time zone changes. The closing refresh is needed because subtitle length is part
     * of the state key.
     */
    public final void updateGreeting(boolean welcome) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        String defaultGreeting = QuizSettingsStore.greetingForHour(hour, chinese);

        String greetingBase;
        if (welcome) {
            if (chinese) {
                greetingBase = "欢迎回家";
            } else {
                greetingBase = "Welcome home";
            }
        } else {
            greetingBase = "";
        }

        String greetingDisplay = settings.getGreetingText(greetingBase);

        String finalGreeting;
        if (!greetingDisplay.isEmpty()) {
            finalGreeting = greetingDisplay;
        } else {
            finalGreeting = defaultGreeting;
        }

        greetingText.setText(finalGreeting);

        minuteFormat.setTimeZone(calendar.getTimeZone());
        secondFormat.setTimeZone(calendar.getTimeZone());

        updateClock(calendar);

        // Calendar.MONTH is zero-based, which is fine here since the key is only compared, never
        // shown.
        String dateKey = calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.DAY_OF_MONTH) + ":"
                + calendar.getTimeZone().getID();
        if (!dateKey.equals(this.dateKey)) {
            this.dateKey = dateKey;
            DateFormat dateFormat;
            if (chinese) {
                dateFormat = new SimpleDateFormat("M月d日  EEEE", Locale.SIMPLIFIED_CHINESE);
            } else {
                dateFormat = new SimpleDateFormat("EEEE, MMMM d", Locale.US);
            }

            String formattedDate = dateFormat.format(calendar.getTime());
            dateText.setText(formattedDate);
        }

        // subtitleKey advances only while lunar dates are on, so turning them on later the same
        // day still fills the subtitle.
        if (settings.isShowLunarDate()) {
            if (!dateKey.equals(subtitleKey)) {
                subtitleKey = dateKey;
                subtitleText.setText(DateFormatter.format(calendar));
            }
        }

        refresh();
    }

    /**
     * The text is set only when the formatted time changed. The analog fields are updated and
     * redrawn only on a change. The second is forced to 0 without seconds, so an analog clock
     * without seconds is redrawn at most once a minute.
     */
    public final void updateClock(Calendar calendar) {
        DateFormat formatter;
        if (settings.isShowSeconds()) {
            formatter = secondFormat;
        } else {
            formatter = minuteFormat;
        }

        String currentTime = formatter.format(calendar.getTime());

        TextView tv = timeText;
        if (!currentTime.contentEquals(tv.getText())) {
            tv.setText(currentTime);
        }

        boolean showSec = settings.isShowSeconds();
        ClockView3 ac = analogClock;

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        int sec = 0;
        if (showSec) {
            sec = calendar.get(Calendar.SECOND);
        }

        if (ac.hour == hour && ac.minute == minute && ac.second == sec && ac.showSeconds == showSec) {
            return;
        }

        ac.hour = hour;
        ac.minute = minute;
        ac.second = sec;
        ac.showSeconds = showSec;

        ac.setContentDescription(currentTime);
        ac.invalidate();
    }

    /**
     * A null report clears the text and the icon. Otherwise the label shows an 18dp icon followed
     * by temperature, weather and city, separated by two spaces.
     */
    public final void setWeather(WeatherReport report) {
		this.hasWeather = report != null;
        TextView label = this.weatherLabel;
        if(report == null) {
            label.setText("");
            label.setCompoundDrawables(null, null, null, null);
        }
        else {
            Drawable icon = new IconDrawable(report.weatherIcon);
            icon.setBounds(0, 0, this.dp(18f), this.dp(18f));
            label.setCompoundDrawables(icon, null, null, null);
			label.setText(report.formatTemperature() + "  " + report.weather + "  " + report.city
            );
        }

        // hasWeather is part of refresh's state key, so this call re-evaluates the weather label's
        // visibility.
        this.refresh();
    }

	
}
