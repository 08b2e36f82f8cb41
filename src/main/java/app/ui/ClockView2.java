/*
 * A full-screen screensaver clock built from three displays: a full-size ClockView for the
 * date/calendar face, a centred FlipClockView for flip digits, and one LinearLayout group per
 * entry of ScreensaverSettings.POSITIONS that holds the time text and the weather line. bind()
 * stores the settings, re-reads the default time zone, picks which display is visible, moves the
 * two text views into the groups named by their positions, pushes the formatted time and then
 * sizes everything. refresh() later updates only the time for the mode last bound, and does
 * nothing until bind has run. layoutForSize runs from both bind and onMeasure and writes layout
 * params only when a value differs. formatTime sets the shared calendar that flipClock.updateTime
 * then reads, so it must run before each update.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public final class ClockView2 extends FrameLayout {
    /**
     * Shared with flipClock: formatTime moves it to the current instant and updateTime reads it
     * right after.
     */
    public final GregorianCalendar calendar = new GregorianCalendar();
    public final Date date = new Date();
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    public final SimpleDateFormat secondsFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    public final TextView timeText;
    public final FlipClockView digitView;
    public final TextView dateText;
    public final ClockView flipClock;
    public final float baseTextSize;
    public final float shadowRadius;
    /**
     * Indexed like ScreensaverSettings.POSITIONS; placeView finds a group by looking up its
     * position string in that array.
     */
    public final LinearLayout[] groups = new LinearLayout[5];

    /**
     * Stays null until the first bind; layoutForSize and refresh return early while it is null,
     * but formatTime and showText dereference it directly.
     */
    public ScreensaverSettings state;
    /**
     * lastText and hasSpan cache what showText last applied, so repeated ticks with the same
     * string skip setText.
     */
    public String lastText = "";
    public boolean hasSpan;

    public ClockView2(ComponentActivity context, float baseTextSize, float shadowRadius) {
        super(context);
        this.baseTextSize = baseTextSize;
        this.shadowRadius = shadowRadius;
        setFocusable(false);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // 铺满整个视图，不进分组（分组只承载时间文字/日期行）
        flipClock = new ClockView(context);
        flipClock.setVisibility(GONE);
        addView(flipClock, new LayoutParams(-1, -1));
        // A position equal to "center" is centred on both axes; a name ending in "-right" hugs the
        // right edge, any other hugs the left; a "top-" prefix means top, anything else bottom.
        for (int i = 0; i < groups.length; i++) {
            String position = ScreensaverSettings.POSITIONS[i];
            boolean center = "center".equals(position);
            boolean right = position.endsWith("-right");
            LinearLayout group = new LinearLayout(context);
            group.setOrientation(LinearLayout.VERTICAL);
            group.setGravity(center ? Gravity.CENTER_HORIZONTAL
                    : right ? Gravity.RIGHT : Gravity.LEFT);
            groups[i] = group;
            // The conditional operator binds loosest, so the centre group gets Gravity.CENTER
            // alone, while the others get vertical | horizontal.
            addView(group, new LayoutParams(-2, -2, center
                    ? Gravity.CENTER : (position.startsWith("top-") ? Gravity.TOP : Gravity.BOTTOM)
                    | (right ? Gravity.RIGHT : Gravity.LEFT)));
        }
        timeText = createTextView();
        timeText.setGravity(Gravity.CENTER_VERTICAL);
        // API 26 and up loads the bundled outfit.ttf and applies the light weight; older releases
        // fall back to the system sans-serif-light.
        timeText.setTypeface(Build.VERSION.SDK_INT >= 26
                ? Typeface.createFromAsset(context.getAssets(), "fonts/outfit.ttf")
                : Typeface.create("sans-serif-light", Typeface.NORMAL));
        if (Build.VERSION.SDK_INT >= 26) ViewHelper.applyLightWeight(timeText);
        // 翻页数字居中，显隐由 bind() 决定
        digitView = new FlipClockView(context);
        // The digit view sits directly in the frame, outside every group, so it stays centred
        // whichever position the text uses.
        addView(digitView, new LayoutParams(-2, -2, Gravity.CENTER));
        dateText = createTextView();
        dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, shadowRadius);
        // The date line is cut with an ellipsis once it reaches the max width that layoutForSize
        // sets.
        dateText.setEllipsize(TextUtils.TruncateAt.END);
    }

    public void setDigitsActive(boolean active) {
        // Only a real change triggers update(), so repeated calls with the same flag are free.
        if (digitView.active == active) return;
        digitView.active = active;
        digitView.update();
    }

    /**
     * A zero width means the view has not been laid out yet, so nothing is sized until a real
     * measure pass arrives.
     */
    public void layoutForSize(int width, int height) {
        ScreensaverSettings current = state;
        if (current == null || width == 0) return;
        boolean center = "center".equals(current.timePosition);
        // The time text is full size when centred and half size in a corner, e.g. a base of 200px
        // gives 100px in a corner.
        float timeSize = baseTextSize * (center ? 1f : 0.5f);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeSize);
        // 翻牌尺寸按屏宽/预览宽定（纯本地，无 DB IO，可在每次 bind 时刷新）
        // 不显示秒占 0.64w，显示秒占 0.82w
        float want = width * (current.flipShowSeconds ? 0.82f : 0.64f)
                / FlipClockView.unitsFor(current.flipShowSeconds);
        // 牌高不超过 0.62h，按牌高倍率 1.2195122 折算为单元
        float unit = Math.min(want, height * 0.62f / 1.2195122f);
        // onMeasure also calls this method, so layout is requested only on a real change;
        // otherwise each measure would request another one.
        if (digitView.unitSize != unit) {
            digitView.unitSize = unit;
            digitView.requestLayout();
            digitView.invalidate();
        }
        // Margins are 8% of each side: 1920×1080 gives 154px horizontal and 86px vertical, and a
        // text max width of 1920 − 308 = 1612px.
        int margin = Math.round(width * 0.08f);
        int vertical = Math.round(height * 0.08f);
        timeText.setMaxWidth(width - margin * 2);
        dateText.setMaxWidth(width - margin * 2);
        LinearLayout.LayoutParams timeLayout = (LinearLayout.LayoutParams) timeText.getLayoutParams();
        // The time line height is fixed at 1.2 × the text size, e.g. 100px text gets a 120px line.
        int lineHeight = Math.round(timeSize * 1.2f);
        if (timeLayout.height != lineHeight) {
            timeLayout.height = lineHeight;
            timeText.setLayoutParams(timeLayout);
        }
        LinearLayout.LayoutParams dateLayout = (LinearLayout.LayoutParams) dateText.getLayoutParams();
        // The date line gets a gap only when it shares a group with a visible text time, scaled at
        // 10px per 960px of width, so 1920px wide gives 20px.
        int gap = !current.isFlipClockMode() && timeText.getVisibility() == VISIBLE
                && current.timePosition.equals(current.weatherPosition)
                ? Math.round(10f * width / 960f) : 0;
        if (dateLayout.topMargin != gap) {
            dateLayout.topMargin = gap;
            dateText.setLayoutParams(dateLayout);
        }
        for (int i = 0; i < groups.length; i++) {
            String position = ScreensaverSettings.POSITIONS[i];
            boolean groupCenter = "center".equals(position);
            boolean right = position.endsWith("-right");
            // 翻牌模式下居中分组放到牌面下方
            boolean flipLike = groupCenter && current.isFlipClockMode();
            // 日期模式下居中分组贴底
            boolean weatherLike = groupCenter && current.showsDate();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) groups[i].getLayoutParams();
            int leftMargin = !groupCenter && !right ? margin : 0;
            int rightMargin = right ? margin : 0;
            // The flip-mode offset is half the frame height plus half the card height plus 2% of
            // the width: with width 1920, height 1080 and unit 549, that is 540 + 334.8 + 38.4 =
            // 913px.
            int topMargin = flipLike
                    ? Math.round(width * 0.02f + (unit * 1.2195122f / 2f + height / 2f))
                    : (position.startsWith("top-") ? vertical : 0);
            int bottomMargin = position.startsWith("bottom-") || weatherLike ? vertical : 0;
            // Corner groups keep the gravity from the constructor; only the centre group switches
            // between below-card, bottom-centred and fully centred.
            int gravity = flipLike ? Gravity.TOP | Gravity.CENTER_HORIZONTAL
                    : groupCenter ? (weatherLike ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.CENTER)
                    : params.gravity;
            // setLayoutParams requests a layout, so it is skipped when all five values already
            // match.
            if (params.gravity != gravity || params.leftMargin != leftMargin
                    || params.rightMargin != rightMargin || params.topMargin != topMargin
                    || params.bottomMargin != bottomMargin) {
                params.gravity = gravity;
                params.leftMargin = leftMargin;
                params.rightMargin = rightMargin;
                params.topMargin = topMargin;
                params.bottomMargin = bottomMargin;
                groups[i].setLayoutParams(params);
            }
        }
    }

    /**
     * position must be one of POSITIONS; any other string gives index -1 and the array access
     * throws.
     */
    public void placeView(TextView view, String position) {
        LinearLayout next = groups[Arrays.asList(ScreensaverSettings.POSITIONS).indexOf(position)];
        // A view already in the target group keeps its order and params untouched.
        if (view.getParent() == next) return;
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        // 日期行排在分组末尾，时间文字排在开头
        next.addView(view, view == dateText ? next.getChildCount() : 0,
                new LinearLayout.LayoutParams(-2, -2));
    }

    /**
     * Views start unattached; placeView gives them the LinearLayout params that layoutForSize
     * casts, and bind places both before it first sizes them.
     */
    public TextView createTextView() {
        TextView view = new TextView(getContext());
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        view.setTextColor(Color.WHITE);
        // The shadow scales with shadowRadius: 16 gives a 10px blur and a 1.6px downward offset in
        // translucent black.
        view.setShadowLayer(shadowRadius * 0.625f, 0f, shadowRadius / 10f, 0x77000000);
        return view;
    }

    public void bind(ScreensaverSettings next, long now, String weatherText) {
        state = next;
        // Re-reading the default zone on each bind lets a system time zone change show up on the
        // next bind.
        TimeZone zone = TimeZone.getDefault();
        calendar.setTimeZone(zone);
        timeFormat.setTimeZone(zone);
        secondsFormat.setTimeZone(zone);
        boolean showDate = next.showsDate();
        ScreensaverClockSettings opts = next.clockOptions;
        // 农历/日历开关变化需重取；选项或模式变化才整体重绘
        boolean calendarLayoutChanged = flipClock.settings == null
                || flipClock.settings.clockOptions.showLunarDate != opts.showLunarDate
                || flipClock.settings.clockOptions.showCalendar != opts.showCalendar;
        // clockOptions is compared by reference, so a new options object forces a redraw even when
        // its fields are equal.
        boolean restyle = flipClock.settings == null
                || flipClock.settings.clockOptions != opts
                || !flipClock.settings.mode.equals(next.mode);
        flipClock.setVisibility(showDate ? VISIBLE : GONE);
        // 仅翻牌时钟模式显示数字牌
        digitView.setVisibility(next.isFlipClockMode() ? VISIBLE : GONE);
        // 日期模式与翻牌模式不显示时间文字
        boolean showTimeText = !showDate && !next.isFlipClockMode()
                && (next.showTime || next.isClockMode());
        timeText.setVisibility(showTimeText ? VISIBLE : GONE);
        // Text is reset only when it differs, so an unchanged weather string does not trigger a
        // relayout.
        if (!TextUtils.equals(dateText.getText(), weatherText)) dateText.setText(weatherText);
        // The weather line also hides when the text is empty, even if showWeather is on.
        dateText.setVisibility(next.showWeather && !weatherText.isEmpty() ? VISIBLE : GONE);
        placeView(timeText, next.timePosition);
        placeView(dateText, next.weatherPosition);
        // Must run before the branches below, because it moves the calendar that
        // flipClock.updateTime reads.
        String timeTextValue = formatTime(now);
        if (showDate) {
            flipClock.settings = next;
            // 农历/日历开关变化时重置，强制重取
            if (calendarLayoutChanged) flipClock.year = -1;
            flipClock.updateTime(calendar, timeTextValue);
            if (restyle) flipClock.invalidate();
        } else if (next.isFlipClockMode()) {
            // slot counts whole refresh intervals since the epoch, e.g. a 60000ms interval at now
            // = 125000 gives slot 2.
            long slot = now / next.refreshIntervalMillis();
            digitView.setTime(timeTextValue, slot);
        } else {
            showText(timeTextValue);
        }
        // Before the first layout getWidth() is 0 and this returns at once; onMeasure applies the
        // sizes later.
        layoutForSize(getWidth(), getHeight());
    }

    /**
     * The calendar is set before the early return, so the large-date and analog faces still get
     * the current instant while the text is empty.
     */
    public String formatTime(long now) {
        calendar.setTimeInMillis(now);
        if (state.isLargeDateOnly() || state.showsAnalogClock()) return "";
        date.setTime(now);
        // Seconds are shown only when the refresh interval is exactly 1000ms; any other interval
        // gives HH:mm.
        return (state.refreshIntervalMillis() == 1000L
                ? secondsFormat : timeFormat).format(date);
    }

    /**
     * With seconds on, a ColonSpacingSpan covers the whole string; toggling seconds alone rebuilds
     * the text even when the digits match.
     */
    public void showText(String value) {
        boolean seconds = state.showsSeconds();
        if (lastText.equals(value) && hasSpan == seconds) return;
        lastText = value;
        hasSpan = seconds;
        if (!seconds) {
            timeText.setText(value);
            return;
        }
        SpannableString span = new SpannableString(value);
        span.setSpan(new ColonSpacingSpan(), 0, span.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        timeText.setText(span);
    }

    /**
     * Updates only the time; visibility, placement and layout stay as bind left them, and text
     * mode updates only while the time text is visible.
     */
    public void refresh(long now) {
        ScreensaverSettings current = state;
        if (current == null) return;
        String timeValue = formatTime(now);
        if (current.showsDate()) {
            // formatTime 已设置 calendar 的时间
            flipClock.updateTime(calendar, timeValue);
        } else if (current.isFlipClockMode()) {
            long slot = now / current.refreshIntervalMillis();
            digitView.setTime(timeValue, slot);
        } else if (timeText.getVisibility() == VISIBLE) {
            showText(timeValue);
        }
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        // Sizes and margins are set before super.onMeasure so this same pass measures the children
        // with them.
        layoutForSize(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
        super.onMeasure(widthSpec, heightSpec);
    }
}
