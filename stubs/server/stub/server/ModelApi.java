// Stand-in of the app's API_Model.ashx and API_Fitting.aspx (fitpush) under Singleton.BaseUrl (the real web API
// can't be had), for the tests and the start command: models, heads, hair, body parts and the clothes compositing.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

final class ModelApi {
    static final String[] INFO = {"ModelID", "UserID", "Sex", "AgeBegin", "AgeEnd", "SmallPath", "BigPath_Decode", "BigPath_Head",
            "HeadLocation_X", "HeadLocation_Y", "HeadLocation_W", "HeadLocation_H", "Path_Back", "Path_Front",
            "HairLocation_X", "HairLocation_Y", "HairLocation_W", "HairLocation_H", "HeadPercent", "ModelHeadHairID", "ModelHeadID", "ModelDataIDs"};

    static String handle(ApiServer s, ApiServer.Req r) throws Exception {
        int uid = r.uid;
        JSONArray a = new JSONArray();
        if (r.has("ModelList")) {
            for (int pass = 0; pass < 2; pass++)
                for (JSONObject m : s.models.values())
                    if (pass == 0 ? m.getInt("UserID") == 0 : uid > 0 && m.getInt("UserID") == uid) a.put(ApiServer.pick(m, "ModelID", "UserID", "SmallPath"));
            return a.toString();
        }
        JSONObject m = s.models.get(r.i("ModelID", 0));
        if (r.has("GetModelInfo"))
            return m == null || m.getInt("UserID") != 0 && m.getInt("UserID") != uid ? "F:没有该模特" : ApiServer.pick(m, INFO).toString();
        if (r.has("ModelChangeDataSortList")) {
            for (JSONObject p : s.parts.values()) a.put(ApiServer.pick(p, "ModelChangeDataSortID", "ParentID", "Name"));
            return a.toString();
        }
        if (r.has("HairSort") || r.has("HairList")) {
            for (JSONObject h : s.hairs.values())
                if (r.has("HairSort") ? h.getInt("ParentID") == 0 && h.getInt("ModelHeadID") == r.i("ModelHeadID", 0) : h.getInt("ParentID") == r.i("ParentID", -1)) {
                    JSONObject o = ApiServer.pick(h, "ModelHeadHairID", "Name");
                    if (r.has("HairList")) {
                        ApiServer.scale(o, "HairLocation_", new int[]{h.getInt("HairLocation_X"), h.getInt("HairLocation_Y"), h.getInt("HairLocation_W"),
                                h.getInt("HairLocation_H")}, r.i("HeadPercent", 100));
                        o.put("Path_Preview", h.getString("Path_Preview")).put("Path_Back", h.getString("Path_Back")).put("Path_Front", h.getString("Path_Front"));
                    }
                    a.put(o);
                }
            return a.toString();
        }
        if (uid <= 0) return "F:请先登录";
        if (r.has("CreateModel")) {
            BufferedImage photo = r.body.length < 100 ? null : Art.read(r.body);
            int sex = r.i("sex", -1), age = Math.max(3, Math.min(99, r.i("age", 25)));
            if (photo == null) return "F:照片格式错误，请重新拍照";
            if (sex != 0 && sex != 1) return "F:请选择性别";
            JSONObject p = s.models.get(r.i("parentModelID", -1));
            if (p == null || p.getInt("UserID") != 0 || p.getInt("Sex") != sex)
                for (JSONObject o : s.models.values())
                    if (o.getInt("UserID") == 0 && o.getInt("Sex") == sex && (p == null || dist(o, age) < dist(p, age))) p = o;
            int id = s.nextModelID++;
            JSONObject n = new JSONObject(p.toString()).put("ModelID", id).put("UserID", uid).put("Age", age).put("Ver", 1).put("HeadPercent", 100)
                    .put("Height", Math.max(140, Math.min(200, r.i("height", 165)))).put("Weight", Math.max(40, Math.min(100, r.i("weight", 55))))
                    .put("SkinColorID", Math.max(0, Math.min(2, r.i("skinColorID", 0)))).put("Source", r.i("source", 1))
                    .put("HeadImage", face(s, id, photo));
            s.refresh(n);
            s.models.put(id, n);
            return "T:" + id;
        }
        if (m == null) return "F:没有该模特";
        if (m.getInt("UserID") != uid) return m.getInt("UserID") == 0 ? "F:系统模特不能修改" : "F:不能修改别人的模特";
        if (r.has("CustomModelDelete")) {
            s.models.remove(m.getInt("ModelID"));
            JSONObject u = s.users.get(uid);
            if (u.optInt("DefaultModelID") == m.getInt("ModelID")) u.put("DefaultModelID", 13);
            return "T";
        }
        if (r.has("ChangeModelHead")) {
            BufferedImage photo = Art.read(r.body);
            if (photo == null) return "F:照片格式错误，请重新拍照";
            m.put("HeadImage", face(s, m.getInt("ModelID"), photo));
        } else if (r.has("ChangeHair")) {
            JSONObject h = s.hairs.get(r.i("ModelHeadHairID", 0)), sort = h == null ? null : s.hairs.get(h.getInt("ParentID"));
            if (sort == null || sort.getInt("ModelHeadID") != m.getInt("ModelHeadID")) return "F:没有该发型";
            m.put("ModelHeadHairID", h.getInt("ModelHeadHairID"));
        } else if (r.has("ModelHeadSize")) {
            int p = r.i("Percent", 0);
            if (p != 90 && p != 95 && p != 100 && p != 105 && p != 110) return "F:头像比例错误";
            m.put("HeadPercent", p);
        } else if (r.has("ModelChange")) {
            JSONObject part = s.parts.get(r.i("ModelChangeDataSortID", 0));
            if (part == null || part.getInt("ParentID") == 0) return "F:没有该部件";
            StringBuilder ids = new StringBuilder(",");
            boolean done = false;
            for (int v : ApiServer.ids(m.getString("ModelDataIDs"))) {
                JSONObject old = s.parts.get(v);
                boolean same = old != null && old.getInt("ParentID") == part.getInt("ParentID");
                ids.append(same ? part.getInt("ModelChangeDataSortID") : v).append(",");
                done |= same;
            }
            if (!done) ids.append(part.getInt("ModelChangeDataSortID")).append(",");
            m.put("ModelDataIDs", ids.toString());
        } else return "F:未知的请求";
        m.put("Ver", m.getInt("Ver") + 1);
        s.refresh(m);
        return "T";
    }

    static int dist(JSONObject m, int age) throws Exception {
        return Math.max(0, Math.max(m.getInt("AgeBegin") - age, age - m.getInt("AgeEnd")));
    }

    /** Stores the photo scaled into the head rectangle as the model's head image and returns its path. */
    static String face(ApiServer s, int modelID, BufferedImage photo) throws Exception {
        String path = "m/" + modelID + "_u" + s.nextID++ + ".png";
        s.files.put(path, Art.fill(photo, Art.HEAD[2], Art.HEAD[3], new java.awt.geom.Ellipse2D.Double(0, 0, Art.HEAD[2], Art.HEAD[3]), true));
        return path;
    }

    /** API_Fitting.aspx?fitpush: composes the clothes on the model and answers the client's binary frame. */
    static byte[] fitpush(ApiServer s, ApiServer.Req r) throws Exception {
        List<JSONObject> worn = new ArrayList<>();
        double[] body = null;
        int code = 0;
        synchronized (s) {
            r.uid = s.uid(r);
            JSONObject m = s.models.get(r.i("ModelID", 0));
            int[] ids = ApiServer.ids(r.s("ClothesIDs"));
            if (m == null) code = -1;
            else body = Art.body(m, s.parts);
            for (int id : ids) {
                JSONObject c = s.clothes.get(id);
                if (c == null) code = code < 0 ? code : -2;
                else worn.add(new JSONObject(c.toString()));
            }
            if (code == 0 && r.uid > 0) {
                List<Integer> h = ApiServer.list(s.history, r.uid);
                for (int id : ids) {
                    h.remove((Integer) id);
                    h.add(0, id);
                }
            }
        }
        return Art.fit(code, worn, body);
    }
}
