/*
 * Builds an Android Path from a compact shape string, scaling coordinates from a 512-unit square
 * to a target size. buildPath splits the string into segments. It adds rounded rectangles and
 * ovals directly, and sends every other segment through parseSvgPathData. That parser moves
 * through the SVG command text with one shared cursor that nextFloat, nextFlag and skipWsAndCommas
 * all advance, and it hands arc commands to arcToBezier to be emitted as cubics. Each SVG segment
 * is parsed in design units first and transformed afterwards, and the finished path uses even-odd
 * fill, so overlapping segments cut holes.
 */
package her.mod;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

public final class HerSvgPath {
    /**
     * Only static members exist, so the class is never instantiated.
     */
    private HerSvgPath() {}

    // Converts an SVG endpoint arc to center form and appends it as cubic segments of at most 90 degrees.
    private static void arcToBezier(Path path, double x0, double y0,
                                    double x, double y, double rx0, double ry0,
                                    double xRotDeg, boolean largeArcFlag, boolean sweepFlag) {
        // An arc whose start and end coincide adds nothing and leaves the current point where it
        // is.
        if (x0 == x && y0 == y) return;
        // A zero radius turns the arc into a straight line to the endpoint. Negative radii are not
        // rejected; they are made positive below.
        if (rx0 == 0 || ry0 == 0) {
            path.lineTo((float) x, (float) y);
            return;
        }

        double rx = Math.abs(rx0);
        double ry = Math.abs(ry0);
        double phi = Math.toRadians(xRotDeg % 360.0);
        double cosP = Math.cos(phi);
        double sinP = Math.sin(phi);

        // Half the chord from end to start, rotated by -phi into the ellipse's own axes, gives the
        // start point (x1, y1) relative to the chord midpoint.
        double dx = (x0 - x) / 2.0;
        double dy = (y0 - y) / 2.0;
        double x1 = cosP * dx + sinP * dy;
        double y1 = -sinP * dx + cosP * dy;

        // A lambda above 1 means the radii are too small to reach both endpoints, so both are
        // scaled up by sqrt(lambda). Example: rx=ry=1 with endpoints (0,0) and (4,0) gives x1=-2
        // and lambda=4, so both radii become 2.
        double lambda = (x1 * x1) / (rx * rx) + (y1 * y1) / (ry * ry);
        if (lambda > 1) {
            double s = Math.sqrt(lambda);
            rx *= s; ry *= s;
        }

        double rx2 = rx * rx, ry2 = ry * ry;
        double x1_2 = x1 * x1, y1_2 = y1 * y1;
        // The center offset factor is sqrt(num/den). After the radius scaling, num can come out
        // slightly negative from rounding, so it is clamped to 0 before the square root.
        double num = rx2 * ry2 - rx2 * y1_2 - ry2 * x1_2;
        double den = rx2 * y1_2 + ry2 * x1_2;
        double coef = Math.sqrt(Math.max(0, num / den));
        // Equal flags put the center on the other side of the chord, which selects which of the
        // two candidate ellipses is drawn.
        if (largeArcFlag == sweepFlag) coef = -coef;
        double cxp = coef * (rx * y1 / ry);
        double cyp = coef * (-ry * x1 / rx);

        // The center offset is rotated back by phi and shifted to the chord midpoint, giving the
        // center in path coordinates.
        double cx = cosP * cxp - sinP * cyp + (x0 + x) / 2.0;
        double cy = sinP * cxp + cosP * cyp + (y0 + y) / 2.0;

        // u and v point from the center to the start and end on the unit circle, because they are
        // divided by the radii.
        double ux = (x1 - cxp) / rx, uy = (y1 - cyp) / ry;
        double vx = (-x1 - cxp) / rx, vy = (-y1 - cyp) / ry;

        // acos only returns 0..pi, so the sign of uy is applied to reach the lower half. The clamp
        // to [-1, 1] keeps rounding from producing NaN, and a zero length divides by 1 instead.
        double signTheta1 = uy;
        double lenSq = ux * ux + uy * uy;
        double len = Math.sqrt(lenSq);
        double cosTheta1 = Math.max(-1, Math.min(1, ux / (len == 0 ? 1 : len)));
        double theta1 = Math.acos(cosTheta1);
        if (signTheta1 < 0) theta1 = -theta1;

        // The angle between u and v comes from acos and takes its sign from the cross product
        // ux*vy - uy*vx.
        double dotUV = ux * vx + uy * vy;
        double lenS = Math.sqrt(lenSq * (vx * vx + vy * vy));
        double cosTheta = Math.max(-1, Math.min(1, dotUV / (lenS == 0 ? 1 : lenS)));
        double deltaTheta = Math.acos(cosTheta);
        if (ux * vy - uy * vx < 0) deltaTheta = -deltaTheta;
        // A false sweep flag needs a negative sweep and a true one a positive sweep, so a wrong
        // sign is corrected by a full turn. Example: +pi/2 with sweep false becomes -3pi/2, the
        // long way round.
        if (!sweepFlag && deltaTheta > 0) deltaTheta -= 2 * Math.PI;
        else if (sweepFlag && deltaTheta < 0) deltaTheta += 2 * Math.PI;

        // The sweep is split into ceil(|delta| / (pi/2)) equal pieces, at least one. Example:
        // -3pi/2 gives 3 steps of -pi/2.
        int segCount = Math.max(1, (int) Math.ceil(Math.abs(deltaTheta) / (Math.PI / 2)));
        double segStep = deltaTheta / segCount;

        // 4/3 * tan(step/4) is the handle length for a cubic that approximates a unit-circle arc.
        // For a pi/2 step it is about 0.5523. A near-zero step sets it to 0, so the controls sit
        // on the endpoints.
        double alpha = (4.0 / 3.0) * Math.tan(segStep / 4.0);
        if (Math.abs(Math.sin(segStep / 2.0)) < 1e-6) alpha = 0;

        double theta = theta1;
        for (int i = 0; i < segCount; i++) {
            double cosT1 = Math.cos(theta), sinT1 = Math.sin(theta);
            double cosT2 = Math.cos(theta + segStep), sinT2 = Math.sin(theta + segStep);

            // The first control is the start point plus alpha times the tangent there, and the
            // second is the end point minus alpha times its tangent.
            double c1x = cosT1 - alpha * sinT1;
            double c1y = sinT1 + alpha * cosT1;
            double c2x = cosT2 + alpha * sinT2;
            double c2y = sinT2 - alpha * cosT2;
            double ex = cosT2;
            double ey = sinT2;

            // Unit-circle points are scaled by the radii, rotated by phi and moved to the center.
            // The values are cast to float only here, so the angle math stays in double.
            float cp1x = (float) (cx + rx * c1x * cosP - ry * c1y * sinP);
            float cp1y = (float) (cy + rx * c1x * sinP + ry * c1y * cosP);
            float cp2x = (float) (cx + rx * c2x * cosP - ry * c2y * sinP);
            float cp2y = (float) (cy + rx * c2x * sinP + ry * c2y * cosP);
            float epx = (float) (cx + rx * ex * cosP - ry * ey * sinP);
            float epy = (float) (cy + rx * ex * sinP + ry * ey * cosP);

            path.cubicTo(cp1x, cp1y, cp2x, cp2y, epx, epy);
            // The last end point is computed from the angles rather than copied from (x, y), so it
            // can differ from it by rounding.
            theta += segStep;
        }
    }

    // Segments are separated by "||": "R:x,y,w,h,r" round rect, "E:cx,cy,rx,ry" oval, otherwise SVG path data,
    // all in a 512x512 design space.
    public static Path buildPath(String pathDef, float targetW, float targetH,
                                 float padOffset, float padScale) {
        Path result = new Path();
        // Null or empty input returns an empty Path, never null.
        if (pathDef == null || pathDef.isEmpty()) return result;

        // The pipes are escaped because split takes a regex, where | means alternation.
        String[] segments = pathDef.split("\\|\\|");
        // Example: a target width of 48 gives scaleX 0.09375.
        float scaleX = targetW / 512f;
        float scaleY = targetH / 512f;

        for (String seg : segments) {
            seg = seg.trim();
            if (seg.isEmpty()) continue;

            // An R segment needs at least five numbers. Shorter ones are silently skipped and
            // extra values are ignored. A malformed number makes Float.parseFloat throw
            // NumberFormatException out of buildPath.
            if (seg.startsWith("R:")) {
                String[] parts = seg.substring(2).split(",");
                if (parts.length >= 5) {
                    float x = Float.parseFloat(parts[0]) * scaleX;
                    float y = Float.parseFloat(parts[1]) * scaleY;
                    float w = Float.parseFloat(parts[2]) * scaleX;
                    float h = Float.parseFloat(parts[3]) * scaleY;
                    // The corner radius uses the smaller scale factor, so corners stay circular on
                    // a non-square target.
                    float r = Float.parseFloat(parts[4]) * Math.min(scaleX, scaleY);
                    RectF rect = new RectF(x, y, x + w, y + h);
                    result.addRoundRect(rect, r, r, Path.Direction.CW);
                }
            } else if (seg.startsWith("E:")) {
                String[] parts = seg.substring(2).split(",");
                if (parts.length >= 4) {
                    float cx = Float.parseFloat(parts[0]) * scaleX;
                    float cy = Float.parseFloat(parts[1]) * scaleY;
                    float rx = Float.parseFloat(parts[2]) * scaleX;
                    float ry = Float.parseFloat(parts[3]) * scaleY;
                    // The oval's bounds are the center plus or minus each radius.
                    RectF rect = new RectF(cx - rx, cy - ry, cx + rx, cy + ry);
                    result.addOval(rect, Path.Direction.CW);
                }
            } else {
                // Each SVG segment gets its own Path, so the padding matrix affects only these
                // segments and never the R or E shapes.
                Path svgSeg = new Path();
                parseSvgPathData(seg, svgSeg);

                Matrix mtx = new Matrix();
                // The resulting mapping is ((p * padScale) + padOffset) * scale. Example: with
                // padScale 0.8 and padOffset 51.2, design x 0 maps to 51.2 and 512 maps to 460.8,
                // which centers the shape before it is scaled to the target.
                if (padScale != 1f || padOffset != 0f) {
                    mtx.postScale(padScale, padScale);
                    mtx.postTranslate(padOffset, padOffset);
                }
                mtx.postScale(scaleX, scaleY);
                svgSeg.transform(mtx);

                result.addPath(svgSeg);
            }
        }
        // The fill type is set once on the combined result after every segment has been added.
        result.setFillType(Path.FillType.EVEN_ODD);
        return result;
    }

    /**
     * Any ASCII letter counts as a command. An exponent letter inside a number never gets here,
     * because nextFloat consumes it first.
     */
    private static boolean isCmdChar(char ch) {
        return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z');
    }

    /**
     * Exactly one character is read, so packed flags such as "11" parse as two flags. Only '1' is
     * true; any other character is consumed and read as false.
     */
    private static boolean nextFlag(String s, int[] pos) {
        skipWsAndCommas(s, pos);
        if (pos[0] >= s.length()) return false;
        return s.charAt(pos[0]++) == '1';
    }

    /**
     * Scans the longest numeric prefix: an optional sign, digits, at most one dot before any
     * exponent, and one exponent with its own optional sign. A second dot ends the number, so
     * "0.5.5" reads as 0.5 and then .5.
     */
    private static float nextFloat(String s, int[] pos) {
        skipWsAndCommas(s, pos);
        int len = s.length();
        if (pos[0] >= len) return 0;

        int start = pos[0];
        int i = pos[0];
        if (i < len && (s.charAt(i) == '-' || s.charAt(i) == '+')) i++;

        boolean hasDot = false, hasExp = false;
        while (i < len) {
            char ch = s.charAt(i);
            if (ch >= '0' && ch <= '9') { i++; }
            else if (ch == '.' && !hasDot && !hasExp) { hasDot = true; i++; }
            else if ((ch == 'e' || ch == 'E') && !hasExp) {
                hasExp = true; i++;
                if (i < len && (s.charAt(i) == '-' || s.charAt(i) == '+')) i++;
            } else break;
        }

        // When nothing numeric is found, 0 is returned and the cursor stays on that character, so
        // a missing argument defaults to 0 and the letter is read next as a command.
        if (i == start) return 0;
        pos[0] = i;
        try {
            // Scanned text that still fails to parse, such as a lone sign, is consumed and yields
            // 0.
            return Float.parseFloat(s.substring(start, i));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static void parseSvgPathData(String d, Path out) {
        int len = d.length();
        // A one-element array acts as a cursor that all the helpers advance in place.
        int[] pos = new int[]{0};
        float cx = 0, cy = 0;
        float sx = 0, sy = 0;
        // prevX and prevY hold the last control point, which S and T reflect. lastCmd decides
        // whether that reflection applies, and prevCmd is the command repeated when numbers arrive
        // without a letter.
        float prevX = 0, prevY = 0;
        char lastCmd = 0;
        char prevCmd = 0;

        while (pos[0] < len) {
            skipWsAndCommas(d, pos);
            if (pos[0] >= len) break;

            char firstChar = d.charAt(pos[0]);
            char cmd;
            // A number with no command letter repeats prevCmd, so "L10 10 20 20" draws two lines.
            // Numbers before any command, or right after Z, and any symbol that cannot start a
            // number are skipped one character at a time.
            if (isCmdChar(firstChar)) {
                cmd = firstChar;
                pos[0]++;
            } else {
                if (prevCmd == 0 || "0123456789.+-".indexOf(firstChar) < 0) { pos[0]++; continue; }
                cmd = prevCmd;
            }

            switch (cmd) {
                case 'M':
                case 'm': {
                    float mx = nextFloat(d, pos), my = nextFloat(d, pos);
                    // Relative coordinates are offset from the current point as it stood when the
                    // command began.
                    if (cmd == 'm') { mx += cx; my += cy; }
                    out.moveTo(mx, my);
                    // sx and sy record the subpath start that Z returns to.
                    cx = mx; cy = my; sx = cx; sy = cy;
                    // Coordinates following a moveto are implicit linetos
                    prevCmd = (cmd == 'm') ? 'l' : 'L';
                    lastCmd = cmd;
                    break;
                }
                case 'L':
                case 'l': {
                    float lx = nextFloat(d, pos), ly = nextFloat(d, pos);
                    if (cmd == 'l') { lx += cx; ly += cy; }
                    out.lineTo(lx, ly);
                    cx = lx; cy = ly;
                    prevCmd = cmd;
                    lastCmd = cmd;
                    break;
                }
                case 'H':
                case 'h': {
                    float hx = nextFloat(d, pos);
                    if (cmd == 'h') hx += cx;
                    out.lineTo(hx, cy);
                    cx = hx;
                    prevCmd = cmd;
                    lastCmd = cmd;
                    break;
                }
                case 'V':
                case 'v': {
                    float vy = nextFloat(d, pos);
                    if (cmd == 'v') vy += cy;
                    out.lineTo(cx, vy);
                    cy = vy;
                    prevCmd = cmd;
                    lastCmd = cmd;
                    break;
                }
                case 'C':
                case 'c': {
                    float x1 = nextFloat(d, pos), y1 = nextFloat(d, pos);
                    float x2 = nextFloat(d, pos), y2 = nextFloat(d, pos);
                    float ex = nextFloat(d, pos), ey = nextFloat(d, pos);
                    // In relative form, all three points are offset from the same starting point
                    // rather than chained one after another.
                    if (cmd == 'c') { x1 += cx; y1 += cy; x2 += cx; y2 += cy; ex += cx; ey += cy; }
                    out.cubicTo(x1, y1, x2, y2, ex, ey);
                    // The second control point is kept so that a following S can mirror it.
                    prevX = x2; prevY = y2;
                    cx = ex; cy = ey;
                    prevCmd = cmd;
                    lastCmd = cmd;
                    break;
                }
                case 'S':
                case 's': {
                    float rx1, ry1;
                    // S mirrors the previous second control point through the current point.
                    // Example: control (10,0) and current point (20,0) give (30,0). After any
                    // non-cubic command, the current point itself is used.
                    if (lastCmd == 'C' || lastCmd == 'c' || lastCmd == 'S' || lastCmd == 's') {
                        rx1 = 2 * cx - prevX;
                        ry1 = 2 * cy - prevY;
                    } else {
                        rx1 = cx;
                        ry1 = cy;
                    }
                    float sx2 = nextFloat(d, pos), sy2 = nextFloat(d, pos);
                    float sex = nextFloat(d, pos), sey = nextFloat(d, pos);
                    if (cmd == 's') { sx2 += cx; sy2 += cy; sex += cx; sey += cy; }
                    out.cubicTo(rx1, ry1, sx2, sy2, sex, sey);
                    prevX = sx2; prevY = sy2;
                    cx = sex; cy = sey;
                    prevCmd = cmd;
                    lastCmd = cmd;
                    break;
                }
                case 'Q':
                case 'q': {
                    float qx = nextFloat(d, pos), qy = nextFloat(d, pos);
                    float qex = nextFloat(d, pos), qey = nextFloat(d, pos);
                    if (cmd == 'q') { qx += cx; qy += cy; qex += cx; qey += cy; }
                    out.quadTo(qx, qy, qex, qey);
                    // The quadratic control point is kept so that a following T can mirror it.
                    prevX = qx; prevY = qy;
                    cx = qex; cy = qey;
                    prevCmd = cmd;
                    lastCmd = cmd;
                    break;
                }
                case 'T':
                case 't': {
                    float tx, ty;
                    if (lastCmd == 'Q' || lastCmd == 'q' || lastCmd == 'T' || lastCmd == 't') {
                        tx = 2 * cx - prevX;
                        ty = 2 * cy - prevY;
                    } else {
                        tx = cx;
                        ty = cy;
                    }
                    float ttex = nextFloat(d, pos), ttey = nextFloat(d, pos);
                    if (cmd == 't') { ttex += cx; ttey += cy; }
                    out.quadTo(tx, ty, ttex, ttey);
                    // The mirrored point is stored, so a chain of T commands keeps reflecting from
                    // the last one.
                    prevX = tx; prevY = ty;
                    cx = ttex; cy = ttey;
                    prevCmd = cmd;
                    lastCmd = cmd;
                    break;
                }
                case 'A':
                case 'a': {
                    float arx = nextFloat(d, pos), ary = nextFloat(d, pos);
                    float xRot = nextFloat(d, pos);
                    boolean largeArc = nextFlag(d, pos);
                    boolean sweep = nextFlag(d, pos);
                    float aex = nextFloat(d, pos), aey = nextFloat(d, pos);
                    // Only the endpoint is relative; the radii and rotation are always absolute.
                    if (cmd == 'a') { aex += cx; aey += cy; }
                    arcToBezier(out, cx, cy, aex, aey, arx, ary, xRot, largeArc, sweep);
                    prevX = aex; prevY = aey;
                    cx = aex; cy = aey;
                    prevCmd = cmd;
                    lastCmd = cmd;
                    break;
                }
                case 'Z':
                case 'z':
                    out.close();
                    // The current point returns to the subpath start. prevCmd is cleared, so
                    // numbers directly after Z are not treated as a repeated command.
                    cx = sx; cy = sy;
                    prevCmd = 0;
                    lastCmd = cmd;
                    break;
                default:
                    // An unknown letter was consumed above; only a repeated number still needs a
                    // character skipped, so a valid letter right after is read next.
                    if (!isCmdChar(firstChar)) pos[0]++;
                    prevCmd = cmd;
                    break;
            }
        }
    }

    /**
     * Only space, tab, CR, LF and comma are skipped. Runs of commas are all consumed, so an empty
     * argument never appears.
     */
    private static void skipWsAndCommas(String s, int[] pos) {
        int len = s.length();
        while (pos[0] < len) {
            char ch = s.charAt(pos[0]);
            if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == ',') {
                pos[0]++;
            } else {
                break;
            }
        }
    }
}
