package app.graphics;

import android.graphics.Path;

/**
 * Turns SVG path data (the "d" attribute: M, L, H, V, C, S, Q, T, A and Z, absolute in upper case
 * and relative in lower case) into an android.graphics.Path. Numbers may run together as SVG
 * allows ("-.47", ".5.5", "1e-3"); extra coordinate pairs after a move-to are line-tos. Elliptic
 * arcs are drawn as cubic curves of at most a quarter turn each. Malformed data throws
 * IllegalArgumentException.
 */
public final class PathParser {
    private final String data;
    private int pos;

    private PathParser(String data) {
        this.data = data;
    }

    public static Path parse(String pathData) {
        Path path = new Path();
        new PathParser(pathData).fill(path);
        return path;
    }

    private void fill(Path path) {
        float x = 0, y = 0;           // current point
        float startX = 0, startY = 0; // start of the current subpath
        float ctrlX = 0, ctrlY = 0;   // last control point, for S and T
        char previous = ' ';
        char command = ' ';
        while (true) {
            skipSeparators();
            if (pos >= data.length()) {
                return;
            }
            char c = data.charAt(pos);
            if (Character.isLetter(c) && c != 'e' && c != 'E') {
                command = c;
                pos++;
            } else if (command == ' ' || command == 'z' || command == 'Z') {
                throw new IllegalArgumentException("Path data must start with a command: " + data);
            } else if (command == 'M') {
                command = 'L';
            } else if (command == 'm') {
                command = 'l';
            }
            boolean relative = Character.isLowerCase(command);
            float baseX = relative ? x : 0, baseY = relative ? y : 0;
            switch (Character.toUpperCase(command)) {
                case 'Z':
                    path.close();
                    x = startX;
                    y = startY;
                    break;
                case 'M':
                    x = baseX + number();
                    y = baseY + number();
                    path.moveTo(x, y);
                    startX = x;
                    startY = y;
                    break;
                case 'L':
                    x = baseX + number();
                    y = baseY + number();
                    path.lineTo(x, y);
                    break;
                case 'H':
                    x = baseX + number();
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = baseY + number();
                    path.lineTo(x, y);
                    break;
                case 'C': {
                    float x1 = baseX + number(), y1 = baseY + number();
                    ctrlX = baseX + number();
                    ctrlY = baseY + number();
                    x = baseX + number();
                    y = baseY + number();
                    path.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
                    break;
                }
                case 'S': {
                    boolean follows = "CcSs".indexOf(previous) >= 0;
                    float x1 = follows ? 2 * x - ctrlX : x, y1 = follows ? 2 * y - ctrlY : y;
                    ctrlX = baseX + number();
                    ctrlY = baseY + number();
                    x = baseX + number();
                    y = baseY + number();
                    path.cubicTo(x1, y1, ctrlX, ctrlY, x, y);
                    break;
                }
                case 'Q':
                    ctrlX = baseX + number();
                    ctrlY = baseY + number();
                    x = baseX + number();
                    y = baseY + number();
                    path.quadTo(ctrlX, ctrlY, x, y);
                    break;
                case 'T': {
                    boolean follows = "QqTt".indexOf(previous) >= 0;
                    ctrlX = follows ? 2 * x - ctrlX : x;
                    ctrlY = follows ? 2 * y - ctrlY : y;
                    x = baseX + number();
                    y = baseY + number();
                    path.quadTo(ctrlX, ctrlY, x, y);
                    break;
                }
                case 'A': {
                    float rx = number(), ry = number(), rotation = number();
                    boolean largeArc = flag(), sweep = flag();
                    float endX = baseX + number(), endY = baseY + number();
                    arcTo(path, x, y, endX, endY, rx, ry, rotation, largeArc, sweep);
                    x = endX;
                    y = endY;
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unknown path command '" + command + "'");
            }
            previous = command;
        }
    }

    private void skipSeparators() {
        while (pos < data.length()) {
            char c = data.charAt(pos);
            if (c != ' ' && c != ',' && c != '\t' && c != '\n' && c != '\r') {
                return;
            }
            pos++;
        }
    }

    private boolean flag() {
        skipSeparators();
        if (pos >= data.length() || (data.charAt(pos) != '0' && data.charAt(pos) != '1')) {
            throw new IllegalArgumentException("Arc flag expected at " + pos + ": " + data);
        }
        return data.charAt(pos++) == '1';
    }

    private float number() {
        skipSeparators();
        int start = pos;
        int length = data.length();
        if (pos < length && (data.charAt(pos) == '-' || data.charAt(pos) == '+')) {
            pos++;
        }
        boolean digits = false;
        while (pos < length && Character.isDigit(data.charAt(pos))) {
            pos++;
            digits = true;
        }
        if (pos < length && data.charAt(pos) == '.') {
            pos++;
            while (pos < length && Character.isDigit(data.charAt(pos))) {
                pos++;
                digits = true;
            }
        }
        if (!digits) {
            throw new IllegalArgumentException("Number expected at " + start + ": " + data);
        }
        if (pos < length && (data.charAt(pos) == 'e' || data.charAt(pos) == 'E')) {
            pos++;
            if (pos < length && (data.charAt(pos) == '-' || data.charAt(pos) == '+')) {
                pos++;
            }
            while (pos < length && Character.isDigit(data.charAt(pos))) {
                pos++;
            }
        }
        return Float.parseFloat(data.substring(start, pos));
    }

    /** SVG endpoint arc, converted to its centre form and drawn as cubic segments. */
    private static void arcTo(Path path, float x0, float y0, float x1, float y1, float rx, float ry,
            float rotationDegrees, boolean largeArc, boolean sweep) {
        if (x0 == x1 && y0 == y1) {
            return;
        }
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        if (rx == 0 || ry == 0) {
            path.lineTo(x1, y1);
            return;
        }
        double phi = Math.toRadians(rotationDegrees);
        double cos = Math.cos(phi), sin = Math.sin(phi);
        double dx = (x0 - x1) / 2.0, dy = (y0 - y1) / 2.0;
        double px = cos * dx + sin * dy;
        double py = -sin * dx + cos * dy;
        // Radii too small for the chord are scaled up just enough to reach.
        double scale = (px * px) / (rx * rx) + (py * py) / (ry * ry);
        double rxd = rx, ryd = ry;
        if (scale > 1) {
            rxd *= Math.sqrt(scale);
            ryd *= Math.sqrt(scale);
        }
        double numerator = rxd * rxd * ryd * ryd - rxd * rxd * py * py - ryd * ryd * px * px;
        double denominator = rxd * rxd * py * py + ryd * ryd * px * px;
        double factor = Math.sqrt(Math.max(0, numerator / denominator));
        if (largeArc == sweep) {
            factor = -factor;
        }
        double cxp = factor * rxd * py / ryd;
        double cyp = -factor * ryd * px / rxd;
        double cx = cos * cxp - sin * cyp + (x0 + x1) / 2.0;
        double cy = sin * cxp + cos * cyp + (y0 + y1) / 2.0;
        double startAngle = Math.atan2((py - cyp) / ryd, (px - cxp) / rxd);
        double endAngle = Math.atan2((-py - cyp) / ryd, (-px - cxp) / rxd);
        double sweepAngle = endAngle - startAngle;
        if (sweep && sweepAngle < 0) {
            sweepAngle += 2 * Math.PI;
        } else if (!sweep && sweepAngle > 0) {
            sweepAngle -= 2 * Math.PI;
        }
        int segments = (int) Math.ceil(Math.abs(sweepAngle) / (Math.PI / 2) - 1e-9);
        double step = sweepAngle / segments;
        double handle = 4.0 / 3.0 * Math.tan(step / 4);
        double angle = startAngle;
        for (int i = 0; i < segments; i++) {
            double a1 = angle, a2 = angle + step;
            double cos1 = Math.cos(a1), sin1 = Math.sin(a1);
            double cos2 = Math.cos(a2), sin2 = Math.sin(a2);
            // Points on the unit circle, then stretched by the radii and rotated into place.
            double[] p = {
                cos1 - handle * sin1, sin1 + handle * cos1,
                cos2 + handle * sin2, sin2 - handle * cos2,
                cos2, sin2
            };
            float[] out = new float[6];
            for (int k = 0; k < 6; k += 2) {
                double ex = p[k] * rxd, ey = p[k + 1] * ryd;
                out[k] = (float) (cos * ex - sin * ey + cx);
                out[k + 1] = (float) (sin * ex + cos * ey + cy);
            }
            if (i == segments - 1) {
                out[4] = x1;
                out[5] = y1;
            }
            path.cubicTo(out[0], out[1], out[2], out[3], out[4], out[5]);
            angle = a2;
        }
    }
}
