// Stand-in of the app's web API (the API_*.ashx handlers, API_Fitting.aspx and the OtherInfo pages under
// Singleton.BaseUrl), which can't be had; it serves the tests and the start command. State lives in memory,
// seeded from seed.json; it is kept in public fields so that test code can read and change it.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {
    private static ApiServer running;
    private HttpServer http;
    private ExecutorService pool;

    // Data. Lock the server object (synchronized (server)) when changing it while requests run.
    public final Map<Integer, JSONObject> users = new LinkedHashMap<>(), clothes = new LinkedHashMap<>(),
            sorts = new LinkedHashMap<>(), brands = new LinkedHashMap<>(), topics = new LinkedHashMap<>(),
            sceneSorts = new LinkedHashMap<>(), scenes = new LinkedHashMap<>(), heads = new LinkedHashMap<>(),
            hairs = new LinkedHashMap<>(), parts = new LinkedHashMap<>(), models = new LinkedHashMap<>(),
            ads = new LinkedHashMap<>(), fittings = new LinkedHashMap<>();
    public JSONArray searchGroups, adButtons;
    public JSONObject appVersion;
    /** UserID -> ClothesIDs, most recent first. */
    public final Map<Integer, List<Integer>> favors = new HashMap<>(), history = new HashMap<>();
    public final List<JSONObject> fitSaves = new ArrayList<>(), guestbook = new ArrayList<>(), wants = new ArrayList<>(),
            orders = new ArrayList<>(), userLog = new ArrayList<>();
    /** Uploaded and derived images by path; generated placeholders are cached in cache. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>(), cache = new ConcurrentHashMap<>();
    public int nextUserID = 1000, nextModelID = 5001, nextID = 1;
    /** A request with this parameter (name or name=value) waits while it is set: a test holds one reply back with it. */
    public volatile String hold;
    /** A reply to a request with this parameter goes out in two parts, as a network may deliver it: 40 bytes, then the rest. */
    public volatile String split;

    public static synchronized ApiServer start(int port) {
        if (running == null) {
            System.setProperty("java.awt.headless", "true");
            ApiServer s = new ApiServer();
            // Started from a daemon thread, so the server's own dispatcher thread is a daemon as well.
            Thread t = new Thread(() -> s.listen(port));
            t.setDaemon(true);
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            if (s.http == null) throw new IllegalStateException("cannot listen on 127.0.0.1:" + port);
            running = s;
        }
        return running;
    }

    public void stop() {
        synchronized (ApiServer.class) {
            http.stop(0);
            pool.shutdownNow();
            if (running == this) running = null;
        }
    }

    public static void main(String[] a) throws InterruptedException {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 18080;
        start(port);
        System.out.println("API stand-in listening on http://127.0.0.1:" + port + "/");
        Thread.currentThread().join();
    }

    private void listen(int port) {
        try {
            HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "api-stub");
                t.setDaemon(true);
                return t;
            });
            h.setExecutor(pool);
            h.createContext("/", this::serve);
            h.start();
            http = h;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    ApiServer() {
        try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            index(seed, "users", "UserID", users);
            index(seed, "sorts", "ClothesSortID", sorts);
            index(seed, "brands", "ClothesBrandID", brands);
            index(seed, "clothes", "ClothesID", clothes);
            index(seed, "topics", "ClothesArraySortID", topics);
            index(seed, "sceneSorts", "ClothesSceneSortID", sceneSorts);
            index(seed, "scenes", "ClothesSceneID", scenes);
            index(seed, "heads", "ModelHeadID", heads);
            index(seed, "hairs", "ModelHeadHairID", hairs);
            index(seed, "parts", "ModelChangeDataSortID", parts);
            index(seed, "models", "ModelID", models);
            index(seed, "ads", "CommonADID", ads);
            index(seed, "fittings", "CommonFittingID", fittings);
            searchGroups = seed.getJSONArray("searchGroups");
            adButtons = seed.getJSONArray("adButtons");
            appVersion = seed.getJSONObject("appVersion");
            for (JSONObject u : users.values()) u.put("Token", "");
            for (JSONObject s : sorts.values()) s.put("IconPath", "s/" + s.getInt("ClothesSortID") + ".png");
            for (JSONObject b : brands.values()) b.put("IconPath", "b/" + b.getInt("ClothesBrandID") + ".png");
            for (int i = 0; i < searchGroups.length(); i++) {
                JSONArray d = searchGroups.getJSONObject(i).getJSONArray("Data");
                for (int j = 0; j < d.length(); j++) d.getJSONObject(j).put("IconPath", "s/" + d.getJSONObject(j).getInt("ClothesSortID") + ".png");
            }
            for (JSONObject c : clothes.values()) {
                int id = c.getInt("ClothesID");
                JSONObject s = sorts.get(c.getInt("ClothesSortID"));
                String p = "c/" + id;
                c.put("ClothesSortBigLevelID", s.getInt("ParentID")).put("FitLevel", s.getInt("FitLevel"))
                        .put("RejectLevels", s.getString("RejectLevels")).put("Shape", s.getString("Shape"))
                        .put("ClothesBrandName", brands.get(c.getInt("ClothesBrandID")).getString("Name"))
                        .put("SmallPath_Main", p + "_m.png").put("SmallPath_Compare", p + "_c.png").put("SmallPath_Preview", p + "_v.png")
                        .put("TaobaoPictures", p + "_p1.png;" + p + "_p2.png;" + p + "_p3.png")
                        .put("CheckUrlState", c.optInt("CheckUrlState", 1)).put("BuyUrl", "http://shop.example.com/item/" + id)
                        .put("BuyNumber", 0);
            }
            for (JSONObject s : scenes.values()) {
                int id = s.getInt("ClothesSceneID"), ph = s.getInt("PersonHeight"), pw = ph * 600 / 1500, px = ph * 3 / 4, py = ph / 2;
                s.put("PersonWidth", pw).put("PersonX", px).put("PersonY", py).put("ImageWidth", 2 * px + pw)
                        .put("ImageHeight", 2 * py + ph).put("BigPath", "sc/" + id + ".jpg").put("SmallPath", "sc/" + id + "_s.jpg")
                        .put("ClickNumber", 0);
            }
            for (JSONObject h : hairs.values()) {
                String p = "h/" + h.getInt("ModelHeadHairID");
                if (h.getInt("ParentID") > 0) h.put("Path_Preview", p + "_p.png").put("Path_Back", p + "_b.png").put("Path_Front", p + "_f.png");
            }
            for (JSONObject m : models.values()) {
                m.put("Age", (m.getInt("AgeBegin") + m.getInt("AgeEnd")) / 2).put("HeadPercent", 100)
                        .put("ModelDataIDs", ",13,23,33,43,").put("HeadImage", "").put("Ver", 1);
                refresh(m);
            }
            for (JSONObject a : ads.values()) a.put("ImagePath", "ad/" + a.getInt("CommonADID") + ".png").put("ClickNumber", 0);
            for (JSONObject f : fittings.values()) {
                int id = f.getInt("CommonFittingID");
                int[] ids = ids(f.getString("ClothesIDs"));
                f.put("Path", "cf/" + id + ".png").put("UseNumber", 0);
                for (int i = 1; i <= 3; i++) {
                    int cid = ids.length >= i ? ids[i - 1] : 0;
                    f.put("Pic" + i + "_ClothesID", cid).put("Pic" + i + "_Path", "cf/" + id + "_" + cid + ".png");
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("seed.json", e);
        }
    }

    private static void index(JSONObject seed, String name, String key, Map<Integer, JSONObject> into) throws Exception {
        JSONArray a = seed.getJSONArray(name);
        for (int i = 0; i < a.length(); i++) into.put(a.getJSONObject(i).getInt(key), a.getJSONObject(i));
    }

    /** Recomputes a model's paths and its head and hair rectangles (scaled by HeadPercent around the head centre). */
    void refresh(JSONObject m) throws Exception {
        int id = m.getInt("ModelID"), v = m.getInt("Ver"), p = m.getInt("HeadPercent");
        String head = m.getString("HeadImage");
        JSONObject h = hairs.get(m.getInt("ModelHeadHairID"));
        m.put("BigPath_Decode", "m/" + id + "_b" + v + ".png").put("SmallPath", "m/" + id + "_s" + v + ".png")
                .put("BigPath_Head", head.isEmpty() ? "m/" + id + "_h" + v + ".png" : head)
                .put("Path_Back", h.getString("Path_Back")).put("Path_Front", h.getString("Path_Front"));
        scale(m, "HeadLocation_", Art.HEAD, p);
        scale(m, "HairLocation_", new int[]{h.getInt("HairLocation_X"), h.getInt("HairLocation_Y"), h.getInt("HairLocation_W"), h.getInt("HairLocation_H")}, p);
    }

    static void scale(JSONObject into, String prefix, int[] r, int percent) throws Exception {
        float f = percent / 100f;
        into.put(prefix + "X", Math.round(300 + (r[0] - 300) * f)).put(prefix + "Y", Math.round(140 + (r[1] - 140) * f))
                .put(prefix + "W", Math.round(r[2] * f)).put(prefix + "H", Math.round(r[3] * f));
    }

    // ---------------------------------------------------------------- HTTP

    static final class Req {
        final Map<String, String> p = new LinkedHashMap<>();
        final String file, base;
        final byte[] body;
        int uid;

        Req(HttpExchange ex) throws IOException {
            file = ex.getRequestURI().getPath().substring(1);
            parse(ex.getRequestURI().getRawQuery());
            body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.contains("x-www-form-urlencoded")) parse(new String(body, StandardCharsets.UTF_8));
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host == null ? "127.0.0.1" : host) + "/";
        }

        private void parse(String q) {
            if (q == null) return;
            for (String kv : q.split("&")) {
                int e = kv.indexOf('=');
                if (!kv.isEmpty()) p.putIfAbsent(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
            }
        }

        private static String dec(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        //a parameter by name, or by name=value
        boolean has(String k) {
            int e = k.indexOf('=');
            return e < 0 ? p.containsKey(k) : k.substring(e + 1).equals(p.get(k.substring(0, e)));
        }

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v.trim();
        }

        int i(String k, int def) {
            try {
                return Integer.parseInt(s(k));
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    private void serve(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            for (String h; (h = hold) != null && r.has(h); ) Thread.sleep(10);
            String f = r.file.toLowerCase(Locale.ROOT), type = "text/plain; charset=utf-8";
            byte[] out = null;
            if (f.equals("api_download.ashx")) {
                String folder = null;
                for (String k : r.p.keySet()) if (!COMMON.contains(k)) { folder = k; break; }
                if ("App".equals(folder)) {
                    out = Art.APK;
                    type = "application/vnd.android.package-archive";
                } else if (folder != null) {
                    out = image(r.s(folder));
                    type = r.s(folder).endsWith(".jpg") ? "image/jpeg" : "image/png";
                }
            } else if (f.equals("api_fitting.aspx")) {
                out = r.has("fitpush") ? ModelApi.fitpush(this, r) : null;
                type = "application/octet-stream";
            } else {
                String s;
                synchronized (this) {
                    r.uid = uid(r);
                    switch (f) {
                        case "api_clothes.ashx": s = ClothesApi.handle(this, r); break;
                        case "api_user.ashx": s = UserApi.handle(this, r); break;
                        case "api_model.ashx": s = ModelApi.handle(this, r); break;
                        case "api_other.ashx": s = other(r); break;
                        case "api_pay.ashx": s = r.has("wx_pay_request") ? pay(r) : "F:未知的请求"; break;
                        default: s = f.startsWith("otherinfo/") ? page(f.substring(10), r) : null;
                    }
                }
                if (s != null) {
                    out = s.getBytes(StandardCharsets.UTF_8);
                    if (f.startsWith("otherinfo/")) type = "text/html; charset=utf-8";
                    else if (s.startsWith("{") || s.startsWith("[")) type = "application/json; charset=utf-8";
                }
            }
            int code = 200;
            if (out == null) {
                code = 404;
                out = "F:未找到".getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            if (out.length > 0) try (OutputStream o = ex.getResponseBody()) {
                if (split != null && r.has(split) && out.length > 40) {
                    o.write(out, 0, 40);
                    o.flush();
                    Thread.sleep(100);
                    out = Arrays.copyOfRange(out, 40, out.length);
                }
                o.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static final Set<String> COMMON = Set.of("UserID", "Token", "Platform", "VersionCode", "SN");

    /** The caller's UserID when (UserID, Token) match the last log-in, else 0 (guest). */
    int uid(Req r) {
        JSONObject u = users.get(r.i("UserID", 0));
        String t = r.s("Token");
        return u != null && !t.isEmpty() && t.equals(u.optString("Token")) ? r.i("UserID", 0) : 0;
    }

    // ---------------------------------------------------------------- shared helpers

    static JSONObject pick(JSONObject o, String... keys) throws Exception {
        JSONObject r = new JSONObject();
        for (String k : keys) r.put(k, o.opt(k) == null ? "" : o.opt(k));
        return r;
    }

    static String page(List<JSONObject> list, Req r, int size) {
        int ps = Math.max(1, r.i("PageSize", size)), pi = Math.max(1, r.i("PageIndex", 1));
        JSONArray a = new JSONArray();
        for (int i = (pi - 1) * ps; i < Math.min(list.size(), pi * ps); i++) a.put(list.get(i));
        return a.toString();
    }

    static int[] ids(String csv) {
        return Arrays.stream(csv.split(",")).map(String::trim).filter(s -> s.matches("-?\\d+")).mapToInt(Integer::parseInt).toArray();
    }

    /** Sex -1 = any; ages -1 = any; else the age ranges overlap. */
    static boolean match(JSONObject o, int sex, int ageBegin, int ageEnd) throws Exception {
        if (sex >= 0 && o.getInt("Sex") != sex) return false;
        return ageBegin < 0 && ageEnd < 0 || o.getInt("AgeEnd") >= Math.max(0, ageBegin) && o.getInt("AgeBegin") <= (ageEnd < 0 ? 999 : ageEnd);
    }

    static final String[] FIT = {"ClothesID", "FitLevel", "ClothesSortBigLevelID", "SmallPath_Main", "BuyUrl", "RejectLevels", "Sex", "AgeBegin", "AgeEnd"};

    /** A clothes entry as the fitting room wears it (FIT-ITEM + Sex/Age + the ModelID that suits it) plus the given keys. */
    JSONObject cloth(JSONObject c, int uid, String... keys) throws Exception {
        JSONObject o = pick(c, FIT).put("ModelID", suit(c, uid));
        for (String k : keys) o.put(k, k.equals("IsFavor") ? (list(favors, uid).contains(c.getInt("ClothesID")) ? 1 : 0) : c.opt(k));
        return o;
    }

    /** The user's default model when it suits the clothes, else the preset of that sex whose ages overlap most. */
    int suit(JSONObject c, int uid) throws Exception {
        JSONObject u = users.get(uid), d = u == null ? null : models.get(u.optInt("DefaultModelID"));
        if (d != null && overlap(d, c) >= 0 && d.getInt("Sex") == c.getInt("Sex")) return d.getInt("ModelID");
        int best = 13, most = -1;
        for (JSONObject m : models.values())
            if (m.getInt("UserID") == 0 && m.getInt("Sex") == c.getInt("Sex") && overlap(m, c) > most) {
                most = overlap(m, c);
                best = m.getInt("ModelID");
            }
        return best;
    }

    static int overlap(JSONObject a, JSONObject b) throws Exception {
        return Math.min(a.getInt("AgeEnd"), b.getInt("AgeEnd")) - Math.max(a.getInt("AgeBegin"), b.getInt("AgeBegin"));
    }

    static List<Integer> list(Map<Integer, List<Integer>> map, int uid) {
        return map.computeIfAbsent(uid, k -> new ArrayList<>());
    }

    static boolean vip(JSONObject u) {
        return u.optInt("VIPEndTime") >= Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String abs(String s, Req r) {
        return s.startsWith("~/") ? r.base + s.substring(2) : s;
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    synchronized JSONObject copy(Map<Integer, JSONObject> map, String id) throws Exception {
        JSONObject o = id.matches("-?\\d+") ? map.get(Integer.parseInt(id)) : null;
        return o == null ? null : new JSONObject(o.toString());
    }

    // ---------------------------------------------------------------- API_Download.ashx

    /** The image at a path of any reply: an upload / derived image, else a generated placeholder. */
    byte[] image(String path) throws Exception {
        byte[] b = files.get(path);
        if (b != null) return b;
        if (path.matches("\\d+\\.jpg")) path = "System/" + path;
        b = cache.get(path);
        if (b != null) return b;
        String[] t = path.split("[/_.]");
        if (t.length < 3) return null;
        switch (t[0]) {
            case "m": {
                JSONObject m = copy(models, t[1]);
                if (m == null) return null;
                double[] body;
                byte[] face;
                JSONObject hair;
                synchronized (this) {
                    body = Art.body(m, parts);
                    face = files.get(m.getString("HeadImage"));
                    hair = hairs.get(m.getInt("ModelHeadHairID"));
                }
                char k = t[2].charAt(0);
                return k == 'b' ? Art.bodyImage(body) : k == 'h' ? Art.head(body, face) : k == 's' ? Art.thumb(m, body, face, hair) : null;
            }
            case "c": {
                JSONObject c = t[2].matches("[mcv]|p[1-3]") ? copy(clothes, t[1]) : null;
                b = c == null ? null : Art.tile(c, t[2]);
                break;
            }
            case "cf": {
                JSONObject f = copy(fittings, t[1]), c = t.length > 3 ? copy(clothes, t[2]) : null;
                b = f == null ? null : t.length == 3 ? Art.plain(377, 600, f.getInt("CommonFittingID"), "round", false)
                        : c == null ? null : Art.tile(c, "v");
                break;
            }
            case "h": {
                JSONObject h = copy(hairs, t[1]);
                b = h == null || !h.has("Path_Back") || !t[2].matches("[bfp]") ? null : Art.hair(h, t[2]);
                break;
            }
            case "sc": {
                JSONObject s = copy(scenes, t[1]);
                b = s == null ? null : Art.scene(s, t.length > 3);
                break;
            }
            case "s":
                b = t[1].matches("-?\\d+") ? Art.plain(200, 200, Integer.parseInt(t[1]), "oval", false) : null;
                break;
            case "b":
                b = copy(brands, t[1]) == null ? null : Art.plain(200, 200, Integer.parseInt(t[1]) * 7, "round", false);
                break;
            case "ad":
                b = t[1].startsWith("btn") ? Art.plain(360, 200, t[1].hashCode(), "round", false)
                        : copy(ads, t[1]) == null ? null : Art.plain(750, 830, Integer.parseInt(t[1]) * 3, "oval", false);
                break;
            case "System":
                int n = t[1].matches("\\d+") ? Integer.parseInt(t[1]) : 0;
                b = n >= 1 && n <= 90 ? Art.plain(200, 200, n, "oval", true) : null;
                break;
        }
        if (b != null) cache.put(path, b);
        return b;
    }

    // ---------------------------------------------------------------- API_Other.ashx, API_Pay.ashx, OtherInfo pages

    static final String[] OUTFIT = {"CommonFittingID", "Remark", "Path", "Pic1_ClothesID", "Pic1_Path", "Pic2_ClothesID", "Pic2_Path",
            "Pic3_ClothesID", "Pic3_Path", "Sex", "AgeBegin", "AgeEnd", "ModelID", "ClothesSceneID", "ClothesIDs"};

    String other(Req r) throws Exception {
        if (r.has("CheckUpdate"))
            return appVersion.optInt("VersionCode") > r.i("VersionCode", Integer.MAX_VALUE)
                    ? pick(appVersion, "CurrentVersionName", "Pubtime", "UpdateRemark").put("DownloadUrl", abs(appVersion.getString("DownloadUrl"), r)).toString() : "";
        if (r.has("CommonAd")) {
            JSONArray a = new JSONArray();
            for (JSONObject ad : ads.values()) {
                JSONObject tag = new JSONObject(ad.getJSONObject("TagJson").toString());
                if (tag.opt("data") instanceof String) tag.put("data", abs(tag.getString("data"), r));
                a.put(pick(ad, "ImagePath", "CommonADID").put("TagJson", tag));
            }
            return a.toString();
        }
        if (r.has("CommonADButton")) return adButtons.toString();
        if (r.has("CommonFittingDefault") || r.has("CommonFittingAll")) {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject f : fittings.values()) if (r.has("CommonFittingAll") || f.optInt("IsDefault") == 1) l.add(pick(f, OUTFIT));
            return r.has("CommonFittingAll") ? page(l, r, 10) : new JSONArray(l).toString();
        }
        if (r.has("CommonFittingSingle")) {
            JSONObject f = fittings.get(r.i("CommonFittingID", 0));
            return f == null ? "F:没有该搭配" : pick(f, OUTFIT).toString();
        }
        if (r.has("CommonADClick")) return count(ads.get(r.i("CommonADClick", 0)), "ClickNumber");
        if (r.has("CommonFittingNumber")) return count(fittings.get(r.i("CommonFittingID", 0)), "UseNumber");
        return "F:未知的请求";
    }

    static String count(JSONObject o, String key) throws Exception {
        if (o == null) return "F:不存在";
        o.put(key, o.optInt(key) + 1);
        return "T";
    }

    /** Billing stand-in: hands out a prepay id kept with an unpaid order; nothing here ever confirms a payment. */
    String pay(Req r) throws Exception {
        int payID = r.i("PayID", 0);
        double money;
        try {
            money = Double.parseDouble(r.s("PayMoney"));
        } catch (NumberFormatException e) {
            money = 0;
        }
        if (r.uid <= 0) return "F:请先登录";
        if (payID < 1 || payID > 4 || money <= 0) return "F:参数错误";
        // The prepay id is made locally from a random UUID, whereas WeChat Pay issues it from the
        // payment platform's unified-order call.
        String prepay = "wx" + UUID.randomUUID().toString().replace("-", "");
        orders.add(new JSONObject().put("OrderID", nextID++).put("UserID", r.uid).put("PayID", payID).put("PayMoney", money)
                .put("PrepayID", prepay).put("State", 0).put("AddTime", now()));
        return prepay;
    }

    static final String[][] PLANS = {{"1", "1天", "1.00"}, {"2", "30天", "18.00"}, {"3", "365天", "128.00"}, {"4", "1095天", "298.00"}};

    String page(String name, Req r) {
        String title, body;
        switch (name) {
            case "privacy.aspx":
                title = "隐私政策";
                body = "<p>我们只保存您的手机号、昵称、头像、模特照片和搭配，用于试衣服务，不会提供给第三方。</p>";
                break;
            case "useragree.aspx":
                title = "用户协议";
                body = "<p>使用本应用即表示您同意遵守本协议。请勿上传他人照片或违法内容。</p>";
                break;
            case "commonproblem.aspx":
                title = "常见问题";
                body = "<h3>如何创建模特？</h3><p>在形象库中点击“创建试衣形象”，按提示拍照即可。</p>"
                        + "<h3>如何保存搭配？</h3><p>在试衣间穿好衣服后点击“保存”，可在“我的搭配”中查看。</p>";
                break;
            case "sendlinkalert.aspx":
                title = "提交衣服说明";
                body = "<p>复制商品链接后提交，审核通过后即可在试衣间中试穿。仅VIP会员可以提交。</p>";
                break;
            case "vip.aspx":
                title = "购买VIP";
                JSONObject u = users.get(r.i("UserID", 0));
                StringBuilder b = new StringBuilder(u == null || !u.optString("Phone").equals(r.s("Phone")) ? "<p>请先登录</p>"
                        : "<p>" + html(u.optString("PetName")) + "：" + (vip(u) ? "VIP有效期至 " + String.valueOf(u.optInt("VIPEndTime")).replaceAll("(\\d{4})(\\d\\d)(\\d\\d)", "$1-$2-$3") : "您还不是VIP会员") + "</p>");
                for (String[] p : PLANS)
                    b.append("<p><button onclick=\"window.app.PayVIP(").append(p[0]).append(",").append(p[2]).append(")\">")
                            .append(p[1]).append(" ￥").append(p[2]).append("</button></p>");
                body = b.toString();
                break;
            default:
                return null;
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + title + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>";
    }
}
