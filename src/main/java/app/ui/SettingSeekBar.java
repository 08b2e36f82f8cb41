/*
 * Slider tile for one numeric setting, either the music stream volume or a stored adjustment named
 * by key, driven by D-pad keys or touch. Activating seeds a ProgressClamp with the live value as
 * both base and current value, and deactivates the other tiles. Arrow keys or drags then change
 * and apply the clamped value at once. commit keeps it as the new base; deactivate or Back
 * restores the base. A changed non-volume commit puts the value in owner.blockedKeys and runs an
 * ActionRunnable5 on the owner's executor. While the key stays blocked, the tile refuses
 * activation and displays that value.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import home.quiet.tv.HomeActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public final class SettingSeekBar extends View {
    public final QuickPanelView owner;
    public final String key;
    public final boolean volume;
    public final LinearLayout container;
    public final TextView valueText;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public int color = Color.WHITE;
    public final ProgressClamp valueModel;

    public SettingSeekBar(final QuickPanelView host, final String key, final LinearLayout c, final TextView value) {
        super(host.context);
        owner = host;
        this.key = key;
        // Only the key "volume" binds the tile to the music stream; every other key reads its
        // value from ShortcutStore.
        volume = "volume".equals(key);
        container = c;
        valueText = value;
        valueModel = new ProgressClamp(ShortcutStore.defaultAdjustment(key), getMaxValue(), volume ? 1 : 5);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public final boolean isAvailable() {
        // Volume needs a music stream with a positive maximum that is not fixed. Other keys are
        // always available except dockMagnification, which needs dock magnify turned on.
        return volume ? (owner.audioManager != null && owner.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) > 0 && !owner.audioManager.isVolumeFixed())
                : (!"dockMagnification".equals(key) || owner.prefs.isDockMagnify());
    }

    public final boolean activate() {
        // A key present in blockedKeys, which a changed commit fills, cannot be activated.
        if (!isEnabled() || owner.blockedKeys.containsKey(key)) return false;
        for (SettingSeekBar c : (Collection<SettingSeekBar>) owner.tiles.values())
            if (c != this) c.deactivate();
        valueModel.setCurrentValue(getMaxValue());
        if (!valueModel.enabled) {
            // Seeds only when no edit is active: base and clamped value both take the live value
            // clamped to [minValue, maxValue]. For example, a read of 250 with a maximum of 160
            // becomes 160.
            valueModel.clampedValue = valueModel.baseValue = Math.max(valueModel.minValue, Math.min(valueModel.maxValue, readValue()));
            valueModel.enabled = true;
        }
        setActivated(true);
        owner.refreshState();
        return true;
    }

    public final boolean deactivate() {
        if (!valueModel.enabled) return false;
        // Volume changes the stream live while editing, so cancelling must write the base volume
        // back. Other keys instead send null to postFeedback.
        if (volume && valueModel.clampedValue != valueModel.baseValue) {
            try { owner.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, valueModel.baseValue, 0); }
            catch (RuntimeException ex) { Toaster.forActivity(owner.context).enqueue("音量由系统控制，请使用电视音量键", 2); }
        }
        valueModel.clampedValue = valueModel.baseValue;
        valueModel.enabled = false;
        setActivated(false);
        if (!volume) HomeActivity.postFeedback(key, null);
        refresh();
        return true;
    }

    public final void commit() {
        if (!valueModel.enabled) return;
        int val = valueModel.clampedValue, old = valueModel.baseValue;
        valueModel.baseValue = val;
        valueModel.enabled = false;
        setActivated(false);
        if (volume) { owner.refreshState(); return; }
        // An unchanged value skips the executor, sends null feedback and only refreshes.
        if (val == old) { HomeActivity.postFeedback(key, null); owner.refreshState(); return; }
        // The key is blocked before the background work is queued, so refresh and onDraw show val
        // while the entry stays.
        owner.blockedKeys.put(key, val);
        owner.executor.execute(new ActionRunnable5(val, old, 1, this));
    }

    public final int readValue() {
        return volume ? (owner.audioManager == null ? 0 : owner.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
                : ShortcutStore.readAdjustment(owner.prefs, key);
    }

    public final int getMaxValue() {
        if (volume) return owner.audioManager == null ? 0
                : owner.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if ("dockScale".equals(key)) {
            // The upper bound of the dock scale depends on how many icons the dock shows.
            HomeActivity activity = (HomeActivity) HomeActivity.activeInstance.get();
            QuizSettingsStore prefs = new QuizSettingsStore(owner.context, 0);
            // Uses the live home activity's app count when one exists and is not destroyed.
            // Otherwise it uses the saved package order, capped by dock-limit.
            int count = activity != null && !activity.isDestroyed() ? activity.homeApps.size()
                    : Math.min(new HomePrefs(owner.context, 1).getPackageOrder().size(), prefs.getDockInt("dock-limit"));
            int visible = 0;
            ArrayList list;
            // A dock whose only item is the quiet:add-dock entry counts as zero visible icons.
            // With no activity, or any other list, the count above is used.
            if (activity == null || (list = activity.homeApps).size() != 1
                    || !"quiet:add-dock".equals(((AppItem) list.get(0)).id)) {
                visible = count;
            }
            String position = prefs.getIconSize();
            String style = prefs.getIconShape();
            prefs.isDockMagnify();
            prefs.getDockInt("dock-magnification");
            return LayoutMetrics.maxVisibleCount(visible, position, style, prefs.getAppTitlePosition());
        }
        if ("dockScale".equals(key)) {
            return 130;
        }
        if ("dockMagnification".equals(key)) {
            return 160;
        }
        return 100;
    }

    public final void applyValue(final int value) {
        if (volume) {
            // Clamps to 0..max before writing. If the system rejects the write with a
            // RuntimeException, a toast is shown and the clamp is left unchanged.
            final int clamped = Math.max(0, Math.min(getMaxValue(), value));
            try { owner.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, clamped, 0); }
            catch (RuntimeException ex) {
                Toaster.forActivity(owner.context).enqueue("音量由系统控制，请使用电视音量键",
                        2); return;
            }
            valueModel.clampToCurrent(clamped);
        }
        else { valueModel.clampToCurrent(value); HomeActivity.postFeedback(key, valueModel.clampedValue); }
        owner.refreshState();
    }

    public final void refresh() {
        final HashMap<String, Integer> blockedKeys = owner.blockedKeys;
        if (!isAvailable() && valueModel.enabled) deactivate();
        setEnabled(isAvailable());
        valueModel.setCurrentValue(getMaxValue());
        // Picks the blocked value first, then the value being edited, then the stored value, and
        // clamps the choice to [default adjustment, max].
        final int value = Math.max(ShortcutStore.defaultAdjustment(key), Math.min(getMaxValue(), blockedKeys.containsKey(key) ? blockedKeys.get(key) : valueModel.enabled ? valueModel.clampedValue : readValue()));
        // Volume is shown as a share of the stream maximum: 7 of 15 gives round(46.67) = 47%.
        // Other settings show their value directly with a percent sign.
        valueText.setText(!isEnabled() ? (volume ? "系统控制" : "未开启聚焦放大") : (volume ? Math.round(value * 100f / Math.max(1, getMaxValue())) : value) + "%");
        setContentDescription(ShortcutStore.labelFor(key, owner.darkMode) + "  " + valueText.getText() + "  左右调整  确定保存  上下保存并切换  返回取消");
        invalidate();
    }

    @Override public final void onDraw(Canvas canvas) {
        final float start = owner.dp(7), end = getWidth() - owner.dp(7), cy = getHeight() / 2f;
        final HashMap<String, Integer> blockedKeys = owner.blockedKeys;
        final int value = blockedKeys.containsKey(key) ? blockedKeys.get(key) : valueModel.enabled ? valueModel.clampedValue : readValue();
        // Maps [default, max] linearly onto [start, end]. Math.max(1, ...) keeps a zero range from
        // producing an infinite or NaN position. Example: default 50, max 150 and value 100 put
        // the knob halfway.
        final float knob = start + (end - start) * (Math.max(ShortcutStore.defaultAdjustment(key), Math.min(getMaxValue(), value)) - ShortcutStore.defaultAdjustment(key)) / Math.max(1, getMaxValue() - ShortcutStore.defaultAdjustment(key));
        paint.setColor(color == 0xe6000000 ? 0x33000000 : 0x55ffffff);
        RectF track = new RectF(start, cy - owner.dp(1.5f), end, cy + owner.dp(1.5f));
        canvas.drawRoundRect(track, owner.dp(2), owner.dp(2), paint);
        track.right = knob;
        paint.setColor(color);
        canvas.drawRoundRect(track, owner.dp(2), owner.dp(2), paint);
        // The shadow applies only to the knob fill and is cleared before the outline. The style is
        // reset to FILL at the end because this paint is reused on every draw.
        paint.setShadowLayer(owner.dp(2), 0, owner.dp(1), 0x33000000);
        canvas.drawCircle(knob, cy, owner.dp(7), paint);
        paint.clearShadowLayer();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(owner.dp(0.5f));
        paint.setColor(0x14000000);
        canvas.drawCircle(knob, cy, owner.dp(7) - (paint.getStrokeWidth() / 2f), paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override public final boolean onKeyDown(int code, KeyEvent event) {
        // Only the first press toggles, so holding Enter does not flip between activate and commit
        // on auto-repeat.
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) { if (event.getRepeatCount() == 0) { if (!valueModel.enabled) activate(); else commit(); } return true; }
        if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (!valueModel.enabled && !activate()) return true;
            final int old = valueModel.clampedValue, direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
            // Auto-repeat speeds up: once the key has been held 1200 ms the step doubles, so a
            // step of 5 becomes 10.
            final long held = event.getRepeatCount() > 0 ? event.getEventTime() - event.getDownTime() : 0L;
            valueModel.clampToCurrent(valueModel.clampedValue + direction * valueModel.step * (held >= 1200 ? 2 : 1));
            // The target is computed on the clamp, then the clamp is reset to old, so applyValue
            // sets the real value. For volume, the value only advances if the system accepts the
            // write.
            final int next = valueModel.clampedValue; valueModel.clampToCurrent(old); applyValue(next); return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Up and Down save the current edit before moving focus, and consume the key even when
            // no other view takes focus.
            commit();
            final View target = owner.findNextFocus(this, code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : View.FOCUS_DOWN);
            if (target != null && target != this) { target.requestFocus(); return true; }
            return true;
        } else if (valueModel.enabled && (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE)) { deactivate(); return true; }
        return super.onKeyDown(code, event);
    }

    @Override public final boolean onKeyUp(int code, KeyEvent event) {
        // Key-ups for the keys handled in onKeyDown are consumed so the default handling does not
        // also act on them.
        return code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER
                || code == KeyEvent.KEYCODE_DPAD_LEFT
                || code == KeyEvent.KEYCODE_DPAD_RIGHT
                || super.onKeyUp(code, event);
    }

    @Override public final boolean onTouchEvent(final MotionEvent event) {
        if (!isEnabled() || owner.blockedKeys.containsKey(key)) return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            requestFocusFromTouch();
            if (!activate()) return false;
            // Keeps parent views from intercepting the rest of the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE
                || event.getAction() == MotionEvent.ACTION_UP) {
            final int step = volume ? 1 : 5;
            final int base = ShortcutStore.defaultAdjustment(key);
            final float range = getMaxValue() - ShortcutStore.defaultAdjustment(key);
            // Maps touch x across the inset track to a stepped value. Example: width 300,
            // dp(7)=14, range 100, step 5 and x 150 give round(136 × 100 / 272 / 5) × 5 = 50, plus
            // the default.
            final int raw = Math.round((event.getX() - owner.dp(7)) * range / Math.max(1, getWidth() - owner.dp(14)) / step) * step + base;
            applyValue(raw);
            // Lifting the finger commits the last applied value and reports a click.
            if (event.getAction() == MotionEvent.ACTION_UP) { commit(); super.performClick(); }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) deactivate();
        return true;
    }

    @Override public final boolean performClick() { super.performClick(); return true; }
}
