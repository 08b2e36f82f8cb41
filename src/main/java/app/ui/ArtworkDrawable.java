/*
 * Draws one of several bundled vector pictures, chosen by quiz subject and scaled to fit the
 * drawable's bounds. The constructor maps the subject to an asset name and takes that asset's
 * shape list from a static cache, calling loadShapes only the first time the name is requested.
 * Parsing bakes each group's rotation into its paths once, so draw only fills and strokes stored
 * shapes inside a fixed 440 by 340 space. Drawable alpha and the color filter both act through the
 * one Paint.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Xml;

import app.graphics.PathParser;

import home.quiet.tv.ChildQuizActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ArtworkDrawable extends Drawable {

    public final List shapes;
    /**
     * The flag 1 is Paint.ANTI_ALIAS_FLAG. This single Paint is reconfigured for every fill and
     * stroke in draw, so its style, width and color are overwritten shape by shape.
     */
    public final Paint paint = new Paint(1);
    /**
     * Maps an asset name to its unmodifiable shape list, guarded by synchronizing on the map
     * itself and shared by every instance built for that name.
     */
    public static final HashMap CACHE = new HashMap();
    public int alpha = 255;

    /**
     * The order must match CatalogStore.SUBJECTS index for index. The last entry is the
     * fallback.
     */
    public static final String[] CATEGORY_DIRS = new String[]{"zh", "math", "en", "science", "culture", "logic", "custom"};

    public ArtworkDrawable(ChildQuizActivity activity, String str) throws IOException {
        // A subject missing from CatalogStore.SUBJECTS gives -1, which falls back to index 6, the
        // last directory.
        int indexOf = Arrays.asList(CatalogStore.SUBJECTS).indexOf(str);
        String subjectCategory = CATEGORY_DIRS[indexOf >= 0 ? indexOf : 6];
        synchronized (CACHE) {
            List orNull = (List) CACHE.get(subjectCategory);
            // Loading runs while the lock is held, so two threads asking for the same name parse
            // it only once. If loadShapes throws, nothing is stored and the next construction
            // tries again.
            if (orNull == null) {
                orNull = loadShapes(activity, subjectCategory);
                CACHE.put(subjectCategory, orNull);
            }
            this.shapes = orNull;
        }
    }

    public static List loadShapes(Context context, String sub) throws IOException {
        ArrayList arrayList = new ArrayList();
        // Stack of accumulated group transforms; the identity matrix at the bottom applies to
        // paths that sit outside any group.
        ArrayDeque arrayDeque = new ArrayDeque();
        arrayDeque.push(new Matrix());
        try {
            InputStream open = context.getAssets().open("child-quiz/artwork/" + sub + ".svg");
            try {
                XmlPullParser pullParser = Xml.newPullParser();
                pullParser.setInput(open, "UTF-8");
                while (true) {
                    int i = pullParser.next();
                    // Event codes are XmlPullParser constants: 1 is END_DOCUMENT, 2 is START_TAG
                    // and 3 is END_TAG.
                    if (i == 1) {
                        return Collections.unmodifiableList(arrayList);
                    }
                    if (i == 3 && "g".equals(pullParser.getName())) {
                        arrayDeque.pop();
                    } else if (i == 2) {
                        String name = pullParser.getName();
                        if ("g".equals(name)) {
                            // Copies the parent transform, so the rotation added here is gone once
                            // the closing g pops this matrix.
                            Matrix matrix = new Matrix((Matrix) arrayDeque.peek());
                            String attributeValue = pullParser.getAttributeValue(null, "transform");
                            if (attributeValue != null) {
                                // Strips the first seven characters and the last one, then reads
                                // the angle, pivot x and pivot y; rotate(30 220 170) yields a 30
                                // degree turn about the point 220,170.
                                String[] split = attributeValue.substring(7, attributeValue.length() - 1).split(" ");
                                matrix.preRotate(Float.parseFloat(split[0]), Float.parseFloat(split[1]), Float.parseFloat(split[2]));
                            }
                            arrayDeque.push(matrix);
                        } else if ("path".equals(name)) {
                            Path nodes = PathParser.parse(pullParser.getAttributeValue(null, "d"));
                            // Transforms the path in place once at load, so draw needs no
                            // per-group matrix.
                            nodes.transform((Matrix) arrayDeque.peek());
                            String attributeValue2 = pullParser.getAttributeValue(null, "stroke-width");
                            String fillValue;
                            String strokeValue;
                            // A missing or none fill or stroke becomes color 0, and a missing
                            // stroke-width becomes 0; Color.parseColor throws on text it can't
                            // read, which the catch below turns into an IOException.
                            arrayList.add(new ArtworkShape(nodes, 
                                (fillValue = pullParser.getAttributeValue(null, "fill")) != null && !"none".equals(fillValue) ? Color.parseColor(fillValue) : 0, 
                                (strokeValue = pullParser.getAttributeValue(null, "stroke")) != null && !"none".equals(strokeValue) ? Color.parseColor(strokeValue) : 0, 
                                attributeValue2 == null ? 0.0f : Float.parseFloat(attributeValue2)));
                        }
                    }
                }
            } finally {
                open.close();
            }
        } catch (XmlPullParserException e) {
            throw new IOException("\u77e2\u91cf\u63d2\u753b\u65e0\u6cd5\u8bfb\u53d6", e);
        } catch (RuntimeException e2) {
            throw new IOException("\u77e2\u91cf\u63d2\u753b\u65e0\u6cd5\u8bfb\u53d6", e2);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Uniform scale fitting 440 by 340 into the bounds. For bounds of 880 by 340 the factors
        // are 2.0 and 1.0, so min is 1.0 and the picture shifts (880 - 440) / 2 = 220 right to
        // center it.
        float min = Math.min(((float) bounds.width()) / 440.0f, ((float) bounds.height()) / 340.0f);
        canvas.save();
        canvas.translate(((float) bounds.left) + ((((float) bounds.width()) - 440.0f * min) / 2.0f), ((float) bounds.top) + ((((float) bounds.height()) - 340.0f * min) / 2.0f));
        canvas.scale(min, min);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        for (ArtworkShape shape : (List<ArtworkShape>) this.shapes) {
            int intValue = shape.fill;
            int intValue2 = shape.strokeColor;
            float floatValue = shape.strokeWidth;
            Path path = shape.path;
            int intValue3 = shape.fill;
            // Fill is drawn only when the fill color's alpha is above zero. setColor must come
            // before setAlpha because setColor replaces the alpha; the result is color alpha times
            // drawable alpha over 255, e.g. 200 * 128 / 255 = 100.
            if (Color.alpha(intValue) > 0) {
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setColor(intValue3);
                this.paint.setAlpha((Color.alpha(intValue3) * this.alpha) / 255);
                canvas.drawPath(path, this.paint);
            }
            // The stroke pass is chosen by width alone, whatever the stroke color.
            if (floatValue > 0.0f) {
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(floatValue);
                this.paint.setColor(intValue2);
                this.paint.setAlpha((Color.alpha(intValue2) * this.alpha) / 255);
                canvas.drawPath(path, this.paint);
            }
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int i) {
        this.alpha = i;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT.
        return -3;
    }

    @Override
    public int getIntrinsicWidth() {
        return 440;
    }

    @Override
    public int getIntrinsicHeight() {
        return 340;
    }
}
