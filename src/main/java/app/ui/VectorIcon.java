/*
 * Turns an icon name into a parsed path and draws it as a Drawable scaled to fit its bounds,
 * either stroked or filled. The constructor picks a grid size, a style and an SVG path string from
 * a fixed table, and parses that string once into a Path that draw reuses on every frame. The
 * drawing color comes from a tint list when one is set. Otherwise it comes from a color field that
 * setColor pins, or that onStateChange recomputes from the enabled, focused or activated, and
 * window-focused states. toJson exposes the same table entry as a JSON object without drawing
 * anything.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draws a named line icon from SVG path data on a 24x24 grid.
 */
public final class VectorIcon extends Drawable {
    /**
     * Side length of the square coordinate space the path is written in: 24 for every named icon
     * and 256 for an unknown name. draw divides the bounds by it to get the scale.
     */
    public final float size;
    /**
     * Selects STROKE or FILL in draw, and is reported as "outline" by toJson.
     */
    public final boolean stroked;
    /**
     * Raw path string, kept so toJson can return it unchanged. It is empty when the name matched
     * no case.
     */
    public final String pathData;
    /**
     * Parsed once in the constructor and reused by every draw call. draw returns without painting
     * if this is null.
     */
    public final Path path;
    /**
     * A single Paint is reconfigured at the start of each draw. The color filter set through
     * setColorFilter is not reset there, so it stays in effect across draws.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * When non-null, this wins over color in draw, and the state-driven color is ignored for
     * painting.
     */
    public ColorStateList tintList;
    /**
     * Null means the color follows the view state. After setColor stores a value here,
     * onStateChange keeps returning that value instead of its state colors.
     */
    public Integer fixedColor;
    /**
     * Starts as opaque white and is replaced by onStateChange or setColor.
     */
    public int color = 0xffffffff;
    /**
     * Drawable-level alpha in 0..255, multiplied into the color's own alpha at draw time rather
     * than applied directly.
     */
    public int alpha = 255;

    /**
     * Every case assigns all three final fields, since Java requires them definitely assigned
     * before the parse below. Some cases list two names, and some separate cases carry identical
     * path strings, so editing one of those strings does not change its twin. A name with no case
     * falls to default and throws nothing.
     */
    public VectorIcon(String name) {
        switch (name) {
            // Path strings follow SVG path syntax: uppercase commands take absolute grid
            // coordinates, and lowercase commands are relative to the current point.
            case "sliders", "header-control" -> {size = 24f; stroked = true; pathData = "M 10 5 H 3 M 12 19 H 3 M 14 3 v 4 M 16 17 v 4 M 21 12 h -9 M 21 19 h -5 M 21 5 h -7 M 8 10 v 4 M 8 12 H 3";}
            case "apps" -> {size = 24f; stroked = true; pathData = "M 4 3 H 9 A 1 1 0 0 1 10 4 V 9 A 1 1 0 0 1 9 10 H 4 A 1 1 0 0 1 3 9 V 4 A 1 1 0 0 1 4 3 Z M 15 3 H 20 A 1 1 0 0 1 21 4 V 9 A 1 1 0 0 1 20 10 H 15 A 1 1 0 0 1 14 9 V 4 A 1 1 0 0 1 15 3 Z M 15 14 H 20 A 1 1 0 0 1 21 15 V 20 A 1 1 0 0 1 20 21 H 15 A 1 1 0 0 1 14 20 V 15 A 1 1 0 0 1 15 14 Z M 4 14 H 9 A 1 1 0 0 1 10 15 V 20 A 1 1 0 0 1 9 21 H 4 A 1 1 0 0 1 3 20 V 15 A 1 1 0 0 1 4 14 Z";}
            case "layout-grid" -> {size = 24f; stroked = true; pathData = "M 4 3 H 9 A 1 1 0 0 1 10 4 V 9 A 1 1 0 0 1 9 10 H 4 A 1 1 0 0 1 3 9 V 4 A 1 1 0 0 1 4 3 Z M 15 3 H 20 A 1 1 0 0 1 21 4 V 9 A 1 1 0 0 1 20 10 H 15 A 1 1 0 0 1 14 9 V 4 A 1 1 0 0 1 15 3 Z M 15 14 H 20 A 1 1 0 0 1 21 15 V 20 A 1 1 0 0 1 20 21 H 15 A 1 1 0 0 1 14 20 V 15 A 1 1 0 0 1 15 14 Z M 4 14 H 9 A 1 1 0 0 1 10 15 V 20 A 1 1 0 0 1 9 21 H 4 A 1 1 0 0 1 3 20 V 15 A 1 1 0 0 1 4 14 Z";}
            case "app-window" -> {size = 24f; stroked = true; pathData = "M 4 4 H 20 A 2 2 0 0 1 22 6 V 18 A 2 2 0 0 1 20 20 H 4 A 2 2 0 0 1 2 18 V 6 A 2 2 0 0 1 4 4 Z M 10 4 v 4 M 2 8 h 20 M 6 4 v 4";}
            case "desktop-layout" -> {size = 24f; stroked = true; pathData = "M 5 3 H 19 A 2 2 0 0 1 21 5 V 19 A 2 2 0 0 1 19 21 H 5 A 2 2 0 0 1 3 19 V 5 A 2 2 0 0 1 5 3 Z M 3 9 h 18 M 9 21 V 9";}
            case "grid-2x2-check" -> {size = 24f; stroked = true; pathData = "M 12 3 v 17 a 1 1 0 0 1 -1 1 H 5 a 2 2 0 0 1 -2 -2 V 5 a 2 2 0 0 1 2 -2 h 14 a 2 2 0 0 1 2 2 v 6 a 1 1 0 0 1 -1 1 H 3 M 0 0 m 16 19 2 2 4 -4";}
            case "loader-circle" -> {size = 24f; stroked = true; pathData = "M 21 12 a 9 9 0 1 1 -6.219 -8.56";}
            case "plugs" -> {size = 24f; stroked = true; pathData = "M 22 9 a 1 1 0 0 0 -1 -1 H 3 a 1 1 0 0 0 -1 1 v 4 a 1 1 0 0 0 1 1 h .5 a 2 2 0 0 1 1.6 .8 l .3 .4 A 2 2 0 0 0 7 16 h 10 a 2 2 0 0 0 1.6 -.8 l .3 -.4 a 2 2 0 0 1 1.6 -.8 h .5 a 1 1 0 0 0 1 -1 z M 8 12 h 8";}
            case "x" -> {size = 24f; stroked = true; pathData = "M 18 6 6 18 M 0 0 m 6 6 12 12";}
            case "move" -> {size = 24f; stroked = true; pathData = "M 12 2 v 20 M 0 0 m 15 19 -3 3 -3 -3 M 0 0 m 19 9 3 3 -3 3 M 2 12 h 20 M 0 0 m 5 9 -3 3 3 3 M 0 0 m 9 5 3 -3 3 3";}
            case "sun" -> {size = 24f; stroked = true; pathData = "M 16 12 A 4 4 0 1 0 8 12 A 4 4 0 1 0 16 12 Z M 12 2 v 2 M 12 20 v 2 M 0 0 m 4.93 4.93 1.41 1.41 M 0 0 m 17.66 17.66 1.41 1.41 M 2 12 h 2 M 20 12 h 2 M 0 0 m 6.34 17.66 -1.41 1.41 M 0 0 m 19.07 4.93 -1.41 1.41";}
            // The "h .01" segments are only a hundredth of a unit long. With the round cap and
            // 2-unit stroke set in draw, each one renders as a round dot about 2 units across.
            case "range-sun-low" -> {size = 24f; stroked = true; pathData = "M 16 12 A 4 4 0 1 0 8 12 A 4 4 0 1 0 16 12 Z M 12 4 h .01 M 20 12 h .01 M 12 20 h .01 M 4 12 h .01 M 17.657 6.343 h .01 M 17.657 17.657 h .01 M 6.343 17.657 h .01 M 6.343 6.343 h .01";}
            case "range-sun-high" -> {size = 24f; stroked = true; pathData = "M 16 12 A 4 4 0 1 0 8 12 A 4 4 0 1 0 16 12 Z M 12 2 v 2 M 12 20 v 2 M 0 0 m 4.93 4.93 1.41 1.41 M 0 0 m 17.66 17.66 1.41 1.41 M 2 12 h 2 M 20 12 h 2 M 0 0 m 6.34 17.66 -1.41 1.41 M 0 0 m 19.07 4.93 -1.41 1.41";}
            case "speaker-off" -> {size = 24f; stroked = true; pathData = "M 11 4.702 a .7 .7 0 0 0 -1.203 -.498 L 6.413 7.587 A 1.4 1.4 0 0 1 5.416 8 H 3 a 1 1 0 0 0 -1 1 v 6 a 1 1 0 0 0 1 1 h 2.416 a 1.4 1.4 0 0 1 .997 .413 l 3.383 3.384 A .7 .7 0 0 0 11 19.298 z M 0 0 m 16.5 14.5 5 -5 M 0 0 m 16.5 9.5 5 5";}
            case "speaker-high" -> {size = 24f; stroked = true; pathData = "M 11 4.702 a .705 .705 0 0 0 -1.203 -.498 L 6.413 7.587 A 1.4 1.4 0 0 1 5.416 8 H 3 a 1 1 0 0 0 -1 1 v 6 a 1 1 0 0 0 1 1 h 2.416 a 1.4 1.4 0 0 1 .997 .413 l 3.383 3.384 A .705 .705 0 0 0 11 19.298 z M 16 9 a 5 5 0 0 1 0 6 M 19.364 18.364 a 9 9 0 0 0 0 -12.728";}
            case "range-speaker-low" -> {size = 24f; stroked = true; pathData = "M 11 4.702 a .705 .705 0 0 0 -1.203 -.498 L 6.413 7.587 A 1.4 1.4 0 0 1 5.416 8 H 3 a 1 1 0 0 0 -1 1 v 6 a 1 1 0 0 0 1 1 h 2.416 a 1.4 1.4 0 0 1 .997 .413 l 3.383 3.384 A .705 .705 0 0 0 11 19.298 z M 16 9 a 5 5 0 0 1 0 6";}
            case "range-speaker-high" -> {size = 24f; stroked = true; pathData = "M 11 4.702 a .705 .705 0 0 0 -1.203 -.498 L 6.413 7.587 A 1.4 1.4 0 0 1 5.416 8 H 3 a 1 1 0 0 0 -1 1 v 6 a 1 1 0 0 0 1 1 h 2.416 a 1.4 1.4 0 0 1 .997 .413 l 3.383 3.384 A .705 .705 0 0 0 11 19.298 z M 16 9 a 5 5 0 0 1 0 6 M 19.364 18.364 a 9 9 0 0 0 0 -12.728";}
            case "key-sound" -> {size = 24f; stroked = true; pathData = "M 10 8 h .01 M 12 12 h .01 M 14 8 h .01 M 16 12 h .01 M 18 8 h .01 M 6 8 h .01 M 7 16 h 10 M 8 12 h .01 M 4 4 H 20 A 2 2 0 0 1 22 6 V 18 A 2 2 0 0 1 20 20 H 4 A 2 2 0 0 1 2 18 V 6 A 2 2 0 0 1 4 4 Z";}
            case "wallpaper-sound" -> {size = 24f; stroked = true; pathData = "M 2 10 v 3 M 6 6 v 11 M 10 3 v 18 M 14 8 v 7 M 18 5 v 13 M 22 10 v 3";}
            case "unplug" -> {size = 24f; stroked = true; pathData = "M 0 0 m 19 5 3 -3 M 0 0 m 2 22 3 -3 M 6.3 20.3 a 2.4 2.4 0 0 0 3.4 0 L 12 18 l -6 -6 -2.3 2.3 a 2.4 2.4 0 0 0 0 3.4 Z M 7.5 13.5 10 11 M 10.5 16.5 13 14 M 0 0 m 12 6 6 6 2.3 -2.3 a 2.4 2.4 0 0 0 0 -3.4 l -2.6 -2.6 a 2.4 2.4 0 0 0 -3.4 0 Z";}
            case "wifi-high" -> {size = 24f; stroked = true; pathData = "M 12 20 h .01 M 2 8.82 a 15 15 0 0 1 20 0 M 5 12.859 a 10 10 0 0 1 14 0 M 8.5 16.429 a 5 5 0 0 1 7 0";}
            case "header-wifi" -> {size = 24f; stroked = true; pathData = "M 12 20 h .01 M 2 8.82 a 15 15 0 0 1 20 0 M 5 12.859 a 10 10 0 0 1 14 0 M 8.5 16.429 a 5 5 0 0 1 7 0";}
            case "left-network" -> {size = 24f; stroked = true; pathData = "M 12 20 h .01 M 2 8.82 a 15 15 0 0 1 20 0 M 5 12.859 a 10 10 0 0 1 14 0 M 8.5 16.429 a 5 5 0 0 1 7 0";}
            case "header-wifi-off" -> {size = 24f; stroked = true; pathData = "M 12 20 h .01 M 8.5 16.429 a 5 5 0 0 1 7 0 M 5 12.859 a 10 10 0 0 1 5.17 -2.69 M 19 12.859 a 10 10 0 0 0 -2.007 -1.523 M 2 8.82 a 15 15 0 0 1 4.177 -2.643 M 22 8.82 a 15 15 0 0 0 -11.288 -3.764 M 0 0 m 2 2 20 20";}
            case "monitor-play" -> {size = 24f; stroked = true; pathData = "M 15.033 9.44 a .647 .647 0 0 1 0 1.12 l -4.065 2.352 a .645 .645 0 0 1 -.968 -.56 V 7.648 a .645 .645 0 0 1 .967 -.56 z M 12 17 v 4 M 8 21 h 8 M 4 3 H 20 A 2 2 0 0 1 22 5 V 15 A 2 2 0 0 1 20 17 H 4 A 2 2 0 0 1 2 15 V 5 A 2 2 0 0 1 4 3 Z";}
            case "left-desktop" -> {size = 24f; stroked = true; pathData = "M 15 21 v -8 a 1 1 0 0 0 -1 -1 h -4 a 1 1 0 0 0 -1 1 v 8 M 3 10 a 2 2 0 0 1 .709 -1.528 l 7 -6 a 2 2 0 0 1 2.582 0 l 7 6 A 2 2 0 0 1 21 10 v 9 a 2 2 0 0 1 -2 2 H 5 a 2 2 0 0 1 -2 -2 z";}
            case "gear-six" -> {size = 24f; stroked = true; pathData = "M 9.671 4.136 a 2.34 2.34 0 0 1 4.659 0 2.34 2.34 0 0 0 3.319 1.915 2.34 2.34 0 0 1 2.33 4.033 2.34 2.34 0 0 0 0 3.831 2.34 2.34 0 0 1 -2.33 4.033 2.34 2.34 0 0 0 -3.319 1.915 2.34 2.34 0 0 1 -4.659 0 2.34 2.34 0 0 0 -3.32 -1.915 2.34 2.34 0 0 1 -2.33 -4.033 2.34 2.34 0 0 0 0 -3.831 A 2.34 2.34 0 0 1 6.35 6.051 a 2.34 2.34 0 0 0 3.319 -1.915 M 15 12 A 3 3 0 1 0 9 12 A 3 3 0 1 0 15 12 Z";}
            case "left-settings" -> {size = 24f; stroked = true; pathData = "M 9.671 4.136 a 2.34 2.34 0 0 1 4.659 0 2.34 2.34 0 0 0 3.319 1.915 2.34 2.34 0 0 1 2.33 4.033 2.34 2.34 0 0 0 0 3.831 2.34 2.34 0 0 1 -2.33 4.033 2.34 2.34 0 0 0 -3.319 1.915 2.34 2.34 0 0 1 -4.659 0 2.34 2.34 0 0 0 -3.32 -1.915 2.34 2.34 0 0 1 -2.33 -4.033 2.34 2.34 0 0 0 0 -3.831 A 2.34 2.34 0 0 1 6.35 6.051 a 2.34 2.34 0 0 0 3.319 -1.915 M 15 12 A 3 3 0 1 0 9 12 A 3 3 0 1 0 15 12 Z";}
            case "header-settings" -> {size = 24f; stroked = true; pathData = "M 9.671 4.136 a 2.34 2.34 0 0 1 4.659 0 2.34 2.34 0 0 0 3.319 1.915 2.34 2.34 0 0 1 2.33 4.033 2.34 2.34 0 0 0 0 3.831 2.34 2.34 0 0 1 -2.33 4.033 2.34 2.34 0 0 0 -3.319 1.915 2.34 2.34 0 0 1 -4.659 0 2.34 2.34 0 0 0 -3.32 -1.915 2.34 2.34 0 0 1 -2.33 -4.033 2.34 2.34 0 0 0 0 -3.831 A 2.34 2.34 0 0 1 6.35 6.051 a 2.34 2.34 0 0 0 3.319 -1.915 M 15 12 A 3 3 0 1 0 9 12 A 3 3 0 1 0 15 12 Z";}
            case "lock-keyhole" -> {size = 24f; stroked = true; pathData = "M 13 16 A 1 1 0 1 0 11 16 A 1 1 0 1 0 13 16 Z M 5 10 H 19 A 2 2 0 0 1 21 12 V 20 A 2 2 0 0 1 19 22 H 5 A 2 2 0 0 1 3 20 V 12 A 2 2 0 0 1 5 10 Z M 7 10 V 7 a 5 5 0 0 1 10 0 v 3";}
            case "folder-transfer" -> {size = 24f; stroked = true; pathData = "M 9 20 H 4 a 2 2 0 0 1 -2 -2 V 5 a 2 2 0 0 1 2 -2 h 3.9 a 2 2 0 0 1 1.69 .9 l .81 1.2 a 2 2 0 0 0 1.67 .9 H 20 a 2 2 0 0 1 2 2 v .5 M 12 10 v 4 h 4 M 0 0 m 12 14 1.535 -1.605 a 5 5 0 0 1 8 1.5 M 22 22 v -4 h -4 M 0 0 m 22 18 -1.535 1.605 a 5 5 0 0 1 -8 -1.5";}
            case "boot-direct" -> {size = 24f; stroked = true; pathData = "M 12 2 v 10 M 18.4 6.6 a 9 9 0 1 1 -12.77 .04";}
            case "timer" -> {size = 24f; stroked = true; pathData = "M 10 2 L 14 2 M 12 14 L 15 11 M 20 14 A 8 8 0 1 0 4 14 A 8 8 0 1 0 20 14 Z";}
            case "trash" -> {size = 24f; stroked = true; pathData = "M 10 11 v 6 M 14 11 v 6 M 19 6 v 14 a 2 2 0 0 1 -2 2 H 7 a 2 2 0 0 1 -2 -2 V 6 M 3 6 h 18 M 8 6 V 4 a 2 2 0 0 1 2 -2 h 4 a 2 2 0 0 1 2 2 v 2";}
            case "pin" -> {size = 24f; stroked = true; pathData = "M 12 17 v 5 M 9 10.76 a 2 2 0 0 1 -1.11 1.79 l -1.78 .9 A 2 2 0 0 0 5 15.24 V 16 a 1 1 0 0 0 1 1 h 12 a 1 1 0 0 0 1 -1 v -.76 a 2 2 0 0 0 -1.11 -1.79 l -1.78 -.9 A 2 2 0 0 1 15 10.76 V 7 a 1 1 0 0 1 1 -1 2 2 0 0 0 0 -4 H 8 a 2 2 0 0 0 0 4 1 1 0 0 1 1 1 z";}
            case "pin-off" -> {size = 24f; stroked = true; pathData = "M 12 17 v 5 M 15 9.34 V 7 a 1 1 0 0 1 1 -1 2 2 0 0 0 0 -4 H 7.89 M 0 0 m 2 2 20 20 M 9 9 v 1.76 a 2 2 0 0 1 -1.11 1.79 l -1.78 .9 A 2 2 0 0 0 5 15.24 V 16 a 1 1 0 0 0 1 1 h 11";}
            case "child" -> {size = 24f; stroked = true; pathData = "M 10 16 c .5 .3 1.2 .5 2 .5 s 1.5 -.2 2 -.5 M 15 12 h .01 M 19.38 6.813 A 9 9 0 0 1 20.8 10.2 a 2 2 0 0 1 0 3.6 9 9 0 0 1 -17.6 0 2 2 0 0 1 0 -3.6 A 9 9 0 0 1 12 3 c 2 0 3.5 1.1 3.5 2.5 s -.9 2.5 -2 2.5 c -.8 0 -1.5 -.4 -1.5 -1 M 9 12 h .01";}
            case "check" -> {size = 24f; stroked = true; pathData = "M 20 6 9 17 l -5 -5";}
            case "plus" -> {size = 24f; stroked = true; pathData = "M 5 12 h 14 M 12 5 v 14";}
            case "play" -> {size = 24f; stroked = true; pathData = "M 5 5 a 2 2 0 0 1 3.008 -1.728 l 11.997 6.998 a 2 2 0 0 1 .003 3.458 l -12 7 A 2 2 0 0 1 5 19 z";}
            case "note" -> {size = 24f; stroked = true; pathData = "M 13.4 2 H 6 a 2 2 0 0 0 -2 2 v 16 a 2 2 0 0 0 2 2 h 12 a 2 2 0 0 0 2 -2 v -7.4 M 2 6 h 4 M 2 10 h 4 M 2 14 h 4 M 2 18 h 4 M 21.378 5.626 a 1 1 0 1 0 -3.004 -3.004 l -5.01 5.012 a 2 2 0 0 0 -.506 .854 l -.837 2.87 a .5 .5 0 0 0 .62 .62 l 2.87 -.837 a 2 2 0 0 0 .854 -.506 z";}
            case "eye-off" -> {size = 24f; stroked = true; pathData = "M 10.733 5.076 a 10.744 10.744 0 0 1 11.205 6.575 1 1 0 0 1 0 .696 10.747 10.747 0 0 1 -1.444 2.49 M 14.084 14.158 a 3 3 0 0 1 -4.242 -4.242 M 17.479 17.499 a 10.75 10.75 0 0 1 -15.417 -5.151 1 1 0 0 1 0 -.696 10.75 10.75 0 0 1 4.446 -5.143 M 0 0 m 2 2 20 20";}
            // Under SVG rules, extra coordinate pairs after a moveto are implicit linetos of the
            // same relativity. Here the path starts at (6,9) and draws lines to (12,15) and then
            // (18,9); "M 0 0" makes the relative m start from the origin.
            case "chevron-down", "caret-down" -> {size = 24f; stroked = true; pathData = "M 0 0 m 6 9 6 6 6 -6";}
            case "chevron-up" -> {size = 24f; stroked = true; pathData = "M 0 0 m 18 15 -6 -6 -6 6";}
            case "caret-right", "chevron-right" -> {size = 24f; stroked = true; pathData = "M 0 0 m 9 18 6 -6 -6 -6";}
            case "arrow-left" -> {size = 24f; stroked = true; pathData = "M 0 0 m 12 19 -7 -7 7 -7 M 19 12 H 5";}
            case "left-save" -> {size = 24f; stroked = true; pathData = "M 15.2 3 a 2 2 0 0 1 1.4 .6 l 3.8 3.8 a 2 2 0 0 1 .6 1.4 V 19 a 2 2 0 0 1 -2 2 H 5 a 2 2 0 0 1 -2 -2 V 5 a 2 2 0 0 1 2 -2 z M 17 21 v -7 a 1 1 0 0 0 -1 -1 H 8 a 1 1 0 0 0 -1 1 v 7 M 7 3 v 4 a 1 1 0 0 0 1 1 h 7";}
            case "arrow-right" -> {size = 24f; stroked = true; pathData = "M 5 12 h 14 M 0 0 m 12 5 7 7 -7 7";}
            case "upload" -> {size = 24f; stroked = true; pathData = "M 12 3 v 12 M 0 0 m 17 8 -5 -5 -5 5 M 21 15 v 4 a 2 2 0 0 1 -2 2 H 5 a 2 2 0 0 1 -2 -2 v -4";}
            case "square" -> {size = 24f; stroked = true; pathData = "M 5 3 H 19 A 2 2 0 0 1 21 5 V 19 A 2 2 0 0 1 19 21 H 5 A 2 2 0 0 1 3 19 V 5 A 2 2 0 0 1 5 3 Z";}
            case "square-check" -> {size = 24f; stroked = true; pathData = "M 5 3 H 19 A 2 2 0 0 1 21 5 V 19 A 2 2 0 0 1 19 21 H 5 A 2 2 0 0 1 3 19 V 5 A 2 2 0 0 1 5 3 Z M 0 0 m 16 9 -5.5 5.5 L 8 12";}
            case "check-circle", "circle-check" -> {size = 24f; stroked = true; pathData = "M 22 12 A 10 10 0 1 0 2 12 A 10 10 0 1 0 22 12 Z M 0 0 m 16 9 -5.5 5.5 L 8 12";}
            case "circle-exclamation-point" -> {size = 24f; stroked = true; pathData = "M 22 12 A 10 10 0 1 0 2 12 A 10 10 0 1 0 22 12 Z M 12 8 L 12 12 M 12 16 L 12.01 16";}
            case "shield-check" -> {size = 24f; stroked = true; pathData = "M 20 13 c 0 5 -3.5 7.5 -7.66 8.95 a 1 1 0 0 1 -.67 -.01 C 7.5 20.5 4 18 4 13 V 6 a 1 1 0 0 1 1 -1 c 2 0 4.5 -1.2 6.24 -2.72 a 1.17 1.17 0 0 1 1.52 0 C 14.51 3.81 17 5 19 5 a 1 1 0 0 1 1 1 z M 0 0 m 9 12 2 2 4 -4";}
            case "qr-code" -> {size = 24f; stroked = true; pathData = "M 4 3 H 7 A 1 1 0 0 1 8 4 V 7 A 1 1 0 0 1 7 8 H 4 A 1 1 0 0 1 3 7 V 4 A 1 1 0 0 1 4 3 Z M 17 3 H 20 A 1 1 0 0 1 21 4 V 7 A 1 1 0 0 1 20 8 H 17 A 1 1 0 0 1 16 7 V 4 A 1 1 0 0 1 17 3 Z M 4 16 H 7 A 1 1 0 0 1 8 17 V 20 A 1 1 0 0 1 7 21 H 4 A 1 1 0 0 1 3 20 V 17 A 1 1 0 0 1 4 16 Z M 21 16 h -3 a 2 2 0 0 0 -2 2 v 3 M 21 21 v .01 M 12 7 v 3 a 2 2 0 0 1 -2 2 H 7 M 3 12 h .01 M 12 3 h .01 M 12 16 v .01 M 16 12 h 1 M 21 12 v .01 M 12 21 v -1";}
            case "cloud-sun", "weather" -> {size = 24f; stroked = true; pathData = "M 12 2 v 2 M 0 0 m 4.93 4.93 1.41 1.41 M 20 12 h 2 M 0 0 m 19.07 4.93 -1.41 1.41 M 15.947 12.65 a 4 4 0 0 0 -5.925 -4.128 M 13 22 H 7 a 5 5 0 1 1 4.9 -6 H 13 a 3 3 0 0 1 0 6 Z";}
            case "image", "left-wallpaper" -> {size = 24f; stroked = true; pathData = "M 5 3 H 19 A 2 2 0 0 1 21 5 V 19 A 2 2 0 0 1 19 21 H 5 A 2 2 0 0 1 3 19 V 5 A 2 2 0 0 1 5 3 Z M 11 9 A 2 2 0 1 0 7 9 A 2 2 0 1 0 11 9 Z M 0 0 m 21 15 -3.086 -3.086 a 2 2 0 0 0 -2.828 0 L 6 21";}
            case "device-mobile" -> {size = 24f; stroked = true; pathData = "M 7 2 H 17 A 2 2 0 0 1 19 4 V 20 A 2 2 0 0 1 17 22 H 7 A 2 2 0 0 1 5 20 V 4 A 2 2 0 0 1 7 2 Z M 12 18 h .01";}
            case "bluetooth" -> {size = 24f; stroked = true; pathData = "M 0 0 m 7 7 10 10 -5 5 V 2 l 5 5 L 7 17";}
            case "replace" -> {size = 24f; stroked = true; pathData = "M 14 4 a 1 1 0 0 1 1 -1 M 15 10 a 1 1 0 0 1 -1 -1 M 21 4 a 1 1 0 0 0 -1 -1 M 21 9 a 1 1 0 0 1 -1 1 M 0 0 m 3 7 3 3 3 -3 M 6 10 V 5 a 2 2 0 0 1 2 -2 h 2 M 4 14 H 9 A 1 1 0 0 1 10 15 V 20 A 1 1 0 0 1 9 21 H 4 A 1 1 0 0 1 3 20 V 15 A 1 1 0 0 1 4 14 Z";}
            case "clock" -> {size = 24f; stroked = true; pathData = "M 22 12 A 10 10 0 1 0 2 12 A 10 10 0 1 0 22 12 Z M 12 6 v 6 l 4 2";}
            case "delete" -> {size = 24f; stroked = true; pathData = "M 10 5 a 2 2 0 0 0 -1.344 .519 l -6.328 5.74 a 1 1 0 0 0 0 1.481 l 6.328 5.741 A 2 2 0 0 0 10 19 h 10 a 2 2 0 0 0 2 -2 V 7 a 2 2 0 0 0 -2 -2 z M 0 0 m 12 9 6 6 M 0 0 m 18 9 -6 6";}
            case "header-ethernet" -> {size = 24f; stroked = true; pathData = "M 10 8 v 1 M 14 8 v 1 M 18 8 v 1 M 19 17 a 2 2 0 0 0 -1.765 1.059 l -.47 .882 A 2 2 0 0 1 15 20 H 9 a 2 2 0 0 1 -1.765 -1.059 l -.47 -.882 A 2 2 0 0 0 5 17 H 4 a 2 2 0 0 1 -2 -2 V 6 a 2 2 0 0 1 2 -2 h 16 a 2 2 0 0 1 2 2 v 9 a 2 2 0 0 1 -2 2 z M 6 8 v 1";}
            case "left-input", "header-input" -> {size = 24f; stroked = true; pathData = "M 22 9 a 1 1 0 0 0 -1 -1 H 3 a 1 1 0 0 0 -1 1 v 4 a 1 1 0 0 0 1 1 h .5 a 2 2 0 0 1 1.6 .8 l .3 .4 A 2 2 0 0 0 7 16 h 10 a 2 2 0 0 0 1.6 -.8 l .3 -.4 a 2 2 0 0 1 1.6 -.8 h .5 a 1 1 0 0 0 1 -1 z M 8 12 h 8";}
            // Fallback for unknown names: size 256, filled, and an empty path string. Whatever the
            // parser returns for "" is what draw will see.
            default -> {size = 256f; stroked = false; pathData = "";}
        }
        // Parsing happens once, after the switch, so every branch, the default included, goes
        // through the same parse, and draw never parses.
        path = app.graphics.PathParser.parse(pathData);
    }

    /**
     * Builds a full icon just to read its table entry, so each call parses the path even though
     * only the string is emitted. strokeWidth 2.0 matches the width draw uses, and solidSun is
     * always false.
     */
    public static JSONObject toJson(String name) throws JSONException {
        VectorIcon icon = new VectorIcon(name);
        return new JSONObject()
                .put("path", icon.pathData)
                .put("size", icon.size)
                .put("outline", icon.stroked)
                .put("strokeWidth", 2.0)
                .put("solidSun", false);
    }

    /**
     * Sets both fields: fixedColor keeps later onStateChange calls from overwriting the choice,
     * and color takes effect at once without waiting for a state change. A tint list, if set,
     * still takes priority in draw.
     */
    public void setColor(int value) { fixedColor = value; color = value; invalidateSelf(); }

    /**
     * Fits the size-by-size grid into the bounds while keeping its square aspect, centers it, then
     * strokes or fills the path with the current color. Everything runs inside a save/restore pair
     * so the canvas transform is unchanged for the caller.
     */
    @Override public void draw(Canvas canvas) {
        // Returns before save, so there is no unmatched save to restore.
        if (path == null) return;
        // Keeps the save count so restoreToCount below undoes the translate and scale exactly.
        int save = canvas.save();
        Rect b = getBounds();
        // Uses the smaller ratio so the whole grid fits. For example, with 48x36 bounds and size
        // 24, the ratios are 2 and 1.5, so scale is 1.5 and the icon occupies 36x36.
        float scale = Math.min(b.width() / size, b.height() / size);
        // Centers the scaled square in the unused axis. Continuing the example, x shifts by (48 −
        // 36) / 2 = 6 past b.left, and y shifts by 0 past b.top.
        canvas.translate(b.left + (b.width() - size * scale) / 2f,
                         b.top + (b.height() - size * scale) / 2f);
        // Scaling after translating means path coordinates and the 2-unit stroke width are both in
        // grid units. At scale 1.5, the stroke comes out 3 pixels wide.
        canvas.scale(scale, scale);
        // getState returns the drawable's current state set. A state with no entry in the tint
        // list falls back to its default color.
        int current = tintList == null ? color : tintList.getColorForState(
            getState(), tintList.getDefaultColor());
        paint.setColor(current);
        // Combines the two alphas with integer math. For a color with alpha 0x73 (115) and alpha
        // 128, this gives 115 × 128 / 255 = 57.
        paint.setAlpha(Color.alpha(current) * alpha / 255);
        paint.setStyle(stroked ? Paint.Style.STROKE : Paint.Style.FILL);
        // The width is in grid units and is fixed, not derived from size, so it stays the same
        // whichever icon was chosen.
        paint.setStrokeWidth(2f);
        // Round caps and joins turn zero-length-like segments into dots and soften corners. They
        // have no visible effect on filled paths.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(path, paint);
        // Restores the count saved above, undoing the canvas changes made here.
        canvas.restoreToCount(save);
    }

    /**
     * Only stored here; it reaches the paint at the next draw through the multiplication above.
     */
    @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
    /**
     * Unlike alpha, the filter goes straight onto the paint, because draw never touches the
     * paint's filter.
     */
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    /**
     * Always reports translucent, because stroked icons leave most of their bounds uncovered and
     * colors may carry alpha.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    /**
     * Reports 24 even for the default case whose grid is 256, so unsized placement always starts
     * from 24x24.
     */
    @Override public int getIntrinsicWidth() { return 24; }
    @Override public int getIntrinsicHeight() { return 24; }
    /**
     * Returning true makes the framework deliver state changes to onStateChange.
     */
    @Override public boolean isStateful() { return true; }
    /**
     * Invalidates so the next draw picks the tint for the current state.
     */
    @Override public void setTintList(ColorStateList tint) { tintList = tint; invalidateSelf(); }

    /**
     * Reduces the state set to three flags and derives color from them. It always returns true, so
     * the drawable is redrawn on every state change, even when the color is unchanged.
     */
    @Override public boolean onStateChange(int[] state) {
        boolean enabled = false, focused = false, active = false;
        for (int value : state) {
            if (value == android.R.attr.state_enabled) enabled = true;
            // Focused and activated are treated the same, so either one alone sets the flag.
            if (value == android.R.attr.state_focused || value == android.R.attr.state_activated) focused = true;
            if (value == android.R.attr.state_window_focused) active = true;
        }
        // Priority is a pinned color first, then disabled, then the focused-and-window-focused
        // case, otherwise white. For example, with state_enabled and state_focused set but no
        // state_window_focused, the result is 0xffffffff. Adding state_window_focused gives
        // 0xe6000000, and dropping state_enabled gives 0x73ffffff whatever else is set.
        color = fixedColor != null ? fixedColor
            : !enabled ? 0x73ffffff
            : focused && active ? 0xe6000000 : 0xffffffff;
        invalidateSelf();
        return true;
    }
}
