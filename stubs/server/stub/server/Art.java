// Placeholder art of the stand-in of the app's web API (API_Download.ashx images and the API_Fitting.aspx fitpush
// compositing under Singleton.BaseUrl, which can't be had), for the tests and the start command. Every image is a
// plain solid shape drawn with java.awt; the model art lives in the client's 600x1500 frame.
package stub.server;

import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

final class Art {
    /** Head rectangle at HeadPercent 100 in the 600x1500 frame: x, y, w, h (centre 300,140). */
    static final int[] HEAD = {230, 50, 140, 180};
    /** Placeholder download: an empty zip archive. */
    static final byte[] APK = {'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final Color[] SKIN = {new Color(226, 180, 140), new Color(246, 216, 192), new Color(150, 102, 70)};

    static Color tone(int seed, float s, float b) {
        return Color.getHSBColor((float) ((seed * 0.618034) % 1 + 1) % 1, s, b);
    }

    static BufferedImage read(byte[] data) {
        try {
            return data.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] encode(BufferedImage img, boolean png) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, png ? "png" : "jpg", o);
        return o.toByteArray();
    }

    static BufferedImage canvas(int w, int h, Color bg, boolean alpha) {
        BufferedImage img = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (bg != null) {
            g.setColor(bg);
            g.fillRect(0, 0, w, h);
        }
        g.dispose();
        return img;
    }

    static void fill(BufferedImage img, Shape s, Color c) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(c);
        g.fill(s);
        g.dispose();
    }

    /** One solid shape (oval, round or rect) on a light background, coloured by seed. */
    static byte[] plain(int w, int h, int seed, String kind, boolean jpeg) throws Exception {
        BufferedImage img = canvas(w, h, tone(seed, 0.12f, 0.97f), false);
        double x = w * 0.1, y = h * 0.1, sw = w * 0.8, sh = h * 0.8;
        fill(img, kind.equals("oval") ? new Ellipse2D.Double(x, y, sw, sh)
                : kind.equals("round") ? new RoundRectangle2D.Double(x, y, sw, sh, sw / 4, sh / 4) : new Rectangle2D.Double(x, y, sw, sh), tone(seed, 0.6f, 0.8f));
        return encode(img, !jpeg);
    }

    /** The picture scaled to cover w x h (clipped to clip, transparent outside, when given). */
    static byte[] fill(BufferedImage src, int w, int h, Shape clip, boolean png) throws Exception {
        BufferedImage img = canvas(w, h, png ? null : Color.WHITE, png);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        if (clip != null) g.setClip(clip);
        double f = Math.max(w / (double) src.getWidth(), h / (double) src.getHeight());
        int dw = (int) Math.ceil(src.getWidth() * f), dh = (int) Math.ceil(src.getHeight() * f);
        g.drawImage(src, (w - dw) / 2, (h - dh) / 2, dw, dh, null);
        g.dispose();
        return encode(img, png);
    }

    // ---------------------------------------------------------------- body geometry

    /** Body of a model: half widths of shoulders, waist, hips, outer / inner ankle, and the skin colour id. */
    static double[] body(JSONObject m, Map<Integer, JSONObject> parts) throws Exception {
        double h = m.optDouble("Height", 165) / 100, fb = Math.max(0.8, Math.min(1.35, m.optDouble("Weight", 55) / (h * h) / 20.5));
        double[] f = {1, 1, 1, 1};
        for (int v : ApiServer.ids(m.optString("ModelDataIDs"))) {
            JSONObject p = parts.get(v), top = p == null ? null : parts.get(p.getInt("ParentID"));
            int k = top == null ? -1 : "swhl".indexOf(top.optString("Key", "-"));
            if (k < 0) continue;
            int pos = 0;
            for (JSONObject q : parts.values()) if (q.getInt("ParentID") == top.getInt("ModelChangeDataSortID") && q.getInt("ModelChangeDataSortID") < v) pos++;
            f[k] = 0.8 + 0.1 * pos;
        }
        return shape(m.optInt("Sex") == 1, fb, f, m.optInt("SkinColorID"));
    }

    static double[] shape(boolean male, double fb, double[] f, int skin) {
        double s = (male ? 120 : 105) * fb * f[0], w = (male ? 85 : 72) * fb * f[1], hp = (male ? 95 : 102) * fb * f[2];
        return new double[]{s, w, hp, 0.55 * hp + 22 * fb * f[3], 0.55 * hp - 22 * fb * f[3], Math.max(0, Math.min(2, skin))};
    }

    /** Polygon of the left-side points followed by their mirror images on the right. */
    static Area sym(double... xy) {
        Path2D p = new Path2D.Double();
        int n = xy.length / 2;
        p.moveTo(xy[0], xy[1]);
        for (int i = 1; i < n; i++) p.lineTo(xy[2 * i], xy[2 * i + 1]);
        for (int i = n - 1; i >= 0; i--) p.lineTo(600 - xy[2 * i], xy[2 * i + 1]);
        p.closePath();
        return new Area(p);
    }

    /** A left-side polygon together with its mirror image. */
    static Area pair(double... xy) {
        Path2D p = new Path2D.Double();
        p.moveTo(xy[0], xy[1]);
        for (int i = 1; i < xy.length / 2; i++) p.lineTo(xy[2 * i], xy[2 * i + 1]);
        p.closePath();
        Area a = new Area(p);
        a.add(a.createTransformedArea(new AffineTransform(-1, 0, 0, 1, 600, 0)));
        return a;
    }

    static Area torso(double[] b, double p) {
        double s = b[0] + p, w = b[1] + p, h = b[2] + p;
        return sym(276 - p / 2, 212, 272 - p, 262, 314 - s, 270 - p, 300 - s, 292, 330 - s, 390, 300 - w, 580, 300 - h, 740, 300 - h * 0.6, 840, 300, 862 + p);
    }

    static Area arms(double[] b, double p) {
        double s = b[0];
        return pair(314 - s, 270 - p, 296 - s - p, 296, 284 - s - p, 540, 278 - s - p, 770, 290 - s, 822 + p, 316 - s + p, 776, 326 - s + p, 540, 334 - s + p, 392);
    }

    static Area legs(double[] b, double p) {
        double h = b[2], ao = b[3], ai = Math.max(4, b[4] - p);
        return pair(300 - h - p, 730, 300 - h * 0.82 - p, 1080, 300 - ao - p, 1420, 290 - ao - p, 1472 + p / 3, 300 - ai, 1472 + p / 3,
                300 - ai, 1420, Math.min(299, 288 + p), 1080, 299.5, 862, 299.5, 730);
    }

    static Area feet(double[] b, double p, double top) {
        double w = b[3] - b[4] + 2 * p + 16, cx = 300 - (b[3] + b[4]) / 2 - 4;
        Area a = new Area(new Ellipse2D.Double(cx - w / 2, top, w, 1488 - top));
        a.add(a.createTransformedArea(new AffineTransform(-1, 0, 0, 1, 600, 0)));
        return a;
    }

    static Area cut(Area a, double y0, double y1) {
        a.intersect(new Area(new Rectangle2D.Double(0, y0, 600, y1 - y0)));
        return a;
    }

    static Area or(Area... list) {
        Area a = new Area();
        for (Area x : list) a.add(x);
        return a;
    }

    static Area bodyArea(double[] b) {
        return or(torso(b, 0), arms(b, 0), legs(b, 0));
    }

    /** A garment's layers (main, back, front; null = none) placed by its body part and sized to the body. */
    static Area[] garment(String shape, double[] b) {
        double w = b[1], h = b[2];
        switch (shape) {
            case "tee": return new Area[]{or(cut(torso(b, 8), 255, 725), cut(arms(b, 8), 255, 440)), null, null};
            case "shirt": return new Area[]{or(cut(torso(b, 8), 255, 745), cut(arms(b, 8), 255, 778)), null, null};
            case "hoodie": return new Area[]{or(cut(torso(b, 10), 250, 770), cut(arms(b, 10), 250, 782)),
                    new Area(new Ellipse2D.Double(215, 170, 170, 150)), null};
            case "coat": return new Area[]{or(cut(torso(b, 16), 250, 900), cut(arms(b, 16), 250, 792), sym(284 - h, 730, 274 - h, 905)),
                    new Area(new Ellipse2D.Double(236, 226, 128, 84)), new Area(new Rectangle2D.Double(291, 262, 18, 640))};
            case "trousers": return new Area[]{or(cut(torso(b, 6), 565, 870), cut(legs(b, 6), 565, 1418)), null, null};
            case "shorts": return new Area[]{or(cut(torso(b, 6), 565, 870), cut(legs(b, 7), 565, 980)), null, null};
            case "skirt": return new Area[]{sym(294 - w, 565, 255 - h, 990), null, null};
            case "longdress": return new Area[]{or(cut(torso(b, 6), 282, 745), sym(294 - h, 735, 230 - h, 1262)), null, null};
            case "dress": return new Area[]{or(cut(torso(b, 6), 282, 745), sym(294 - h, 735, 252 - h, 985)), null, null};
            case "sneakers": return new Area[]{feet(b, 10, 1436), null, null};
            case "shoes": return new Area[]{feet(b, 6, 1448), null, null};
            case "boots": return new Area[]{or(cut(legs(b, 8), 1180, 1460), feet(b, 8, 1440)), null, null};
            default: return new Area[]{cut(torso(b, 8), 255, 725), null, null};
        }
    }

    static Color[] colours(int clothesID) {
        return new Color[]{tone(clothesID, 0.6f, 0.85f), tone(clothesID, 0.7f, 0.45f), tone(clothesID, 0.85f, 0.6f)};
    }

    // ---------------------------------------------------------------- images of the model

    static byte[] bodyImage(double[] b) throws Exception {
        BufferedImage img = canvas(600, 1500, null, true);
        fill(img, bodyArea(b), SKIN[(int) b[5]]);
        return encode(img, true);
    }

    static Color headColour(double[] b) {
        Color c = SKIN[(int) b[5]];
        return new Color(Math.min(255, c.getRed() + 9), c.getGreen(), Math.max(0, c.getBlue() - 12));
    }

    static byte[] head(double[] b, byte[] face) throws Exception {
        if (face != null) return face;
        BufferedImage img = canvas(HEAD[2], HEAD[3], null, true);
        fill(img, new Ellipse2D.Double(0, 0, HEAD[2], HEAD[3]), headColour(b));
        return encode(img, true);
    }

    /** The hair style's back (b), fringe (f) or preview (p) image. */
    static byte[] hair(JSONObject h, String kind) throws Exception {
        int w = h.getInt("HairLocation_W"), hh = h.getInt("HairLocation_H");
        Color c = tone(h.getInt("ModelHeadHairID"), 0.45f, 0.35f);
        if (kind.equals("p")) return plain(120, 120, h.getInt("ModelHeadHairID"), "oval", false);
        BufferedImage img = canvas(w, hh, null, true);
        Area a = new Area(new Ellipse2D.Double(0, 0, w, hh));
        if (kind.equals("f")) a.intersect(new Area(new Rectangle2D.Double(0, 0, w, Math.max(20, 100 - h.getInt("HairLocation_Y")))));
        fill(img, a, c);
        return encode(img, true);
    }

    /** List thumbnail: hair, body and head of the model at 0.4 scale. */
    static byte[] thumb(JSONObject m, double[] b, byte[] face, JSONObject hair) throws Exception {
        BufferedImage img = canvas(240, 600, null, true);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.scale(0.4, 0.4);
        Rectangle hr = new Rectangle(m.getInt("HairLocation_X"), m.getInt("HairLocation_Y"), m.getInt("HairLocation_W"), m.getInt("HairLocation_H"));
        Rectangle hd = new Rectangle(m.getInt("HeadLocation_X"), m.getInt("HeadLocation_Y"), m.getInt("HeadLocation_W"), m.getInt("HeadLocation_H"));
        g.drawImage(read(hair(hair, "b")), hr.x, hr.y, hr.width, hr.height, null);
        g.setColor(SKIN[(int) b[5]]);
        g.fill(bodyArea(b));
        g.drawImage(read(head(b, face)), hd.x, hd.y, hd.width, hd.height, null);
        g.drawImage(read(hair(hair, "f")), hr.x, hr.y, hr.width, hr.height, null);
        g.dispose();
        return encode(img, true);
    }

    /** Clothes tile (350:466): the garment's main shape on a default body, fitted into the tile. */
    static byte[] tile(JSONObject c, String kind) throws Exception {
        int id = c.getInt("ClothesID");
        Area a = garment(c.getString("Shape"), shape(c.getInt("Sex") == 1, c.getInt("AgeEnd") <= 12 ? 0.8 : 1, new double[]{1, 1, 1, 1}, 0))[0];
        Rectangle2D r = a.getBounds2D();
        double f = Math.min(302 / r.getWidth(), 418 / r.getHeight());
        a.transform(new AffineTransform(f, 0, 0, f, 175 - r.getCenterX() * f, 233 - r.getCenterY() * f));
        BufferedImage img = canvas(350, 466, kind.equals("m") ? null : tone(id + kind.hashCode(), 0.08f, 0.97f), true);
        fill(img, a, colours(id)[0]);
        return encode(img, true);
    }

    /** Scene background (JPEG) with the person rectangle as one lighter block; small = 300 px wide thumbnail. */
    static byte[] scene(JSONObject s, boolean small) throws Exception {
        int id = s.getInt("ClothesSceneID"), w = s.getInt("ImageWidth"), h = s.getInt("ImageHeight");
        double f = small ? 300.0 / w : 1;
        BufferedImage img = canvas((int) (w * f), (int) (h * f), tone(id * 5, 0.35f, 0.75f), false);
        fill(img, new Rectangle2D.Double(s.getInt("PersonX") * f, s.getInt("PersonY") * f, s.getInt("PersonWidth") * f, s.getInt("PersonHeight") * f),
                tone(id * 5, 0.15f, 0.95f));
        return encode(img, false);
    }

    // ---------------------------------------------------------------- fitpush

    static void header(ByteArrayOutputStream o, String json) {
        o.writeBytes(String.format("%-100s", json).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * The fitpush frame: a 100-byte location header, then for Main, Back and Front a 100-byte length header and that
     * many PNG bytes, all cropped to the union rectangle of what was drawn. No clothes: Main length 0 and nothing more.
     */
    static byte[] fit(int code, List<JSONObject> worn, double[] b) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (code < 0 || worn.isEmpty()) {
            header(o, "{\"return\":" + code + ",\"x\":0,\"y\":0,\"width\":0,\"height\":0}");
            if (code == 0) header(o, "{\"length\":0}");
            return o.toByteArray();
        }
        BufferedImage[] layer = {canvas(600, 1500, null, true), canvas(600, 1500, null, true), canvas(600, 1500, null, true)};
        boolean[] used = new boolean[3];
        Rectangle u = null;
        for (JSONObject c : worn) {
            Area[] a = garment(c.getString("Shape"), b);
            Color[] col = colours(c.getInt("ClothesID"));
            for (int k = 0; k < 3; k++)
                if (a[k] != null) {
                    fill(layer[k], a[k], col[k]);
                    used[k] = true;
                    u = u == null ? a[k].getBounds() : u.union(a[k].getBounds());
                }
        }
        u = u.intersection(new Rectangle(0, 0, 600, 1500));
        header(o, "{\"return\":0,\"x\":" + u.x + ",\"y\":" + u.y + ",\"width\":" + u.width + ",\"height\":" + u.height + "}");
        for (int k = 0; k < 3; k++) {
            byte[] png = used[k] ? encode(layer[k].getSubimage(u.x, u.y, u.width, u.height), true) : new byte[0];
            header(o, "{\"length\":" + png.length + "}");
            o.writeBytes(png);
        }
        return o.toByteArray();
    }
}
