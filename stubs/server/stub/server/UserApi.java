// Stand-in of the app's API_User.ashx under Singleton.BaseUrl (the real web API can't be had), for the tests and
// the start command: accounts, favourites, history, saved fittings, guestbook and submitted links, kept by ApiServer.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

final class UserApi {
    static final String[] LIST = {"GetFavor", "GetHistory", "MyFitSave", "GuestbookShow", "submitclotheslist"};

    static JSONObject userJson(JSONObject u) throws Exception {
        return ApiServer.pick(u, "UserID", "Phone", "PetName", "HeadPath", "DefaultModelID", "VIPEndTime").put("Message", "");
    }

    static String handle(ApiServer s, ApiServer.Req r) throws Exception {
        String phone = r.s("Phone"), pwd = r.s("Password");
        if (r.has("UserLogin")) {
            for (JSONObject u : s.users.values())
                if (u.getString("Phone").equals(phone) && u.getString("Password").equals(pwd)) {
                    u.put("Token", r.s("Token")).put("PhoneModel", r.s("PhoneModel"));
                    return userJson(u).toString();
                }
            return new JSONObject().put("UserID", 0).put("Message", "手机号或密码错误").toString();
        }
        JSONObject owner = null;
        for (JSONObject u : s.users.values()) if (u.getString("Phone").equals(phone)) owner = u;
        if (r.has("UserAdd") || r.has("ForgetPwd")) {
            if (!phone.matches("1\\d{10}")) return "F:手机号格式错误";
            if (pwd.length() < 6) return "F:密码至少6位";
            if (r.has("ForgetPwd")) {
                if (owner == null) return "F:该手机号未注册";
                owner.put("Password", pwd);
                return "T";
            }
            if (owner != null) return "F:该手机号已注册";
            int id = s.nextUserID++;
            s.users.put(id, new JSONObject().put("UserID", id).put("Phone", phone).put("Password", pwd).put("PetName", "用户" + phone.substring(7))
                    .put("HeadPath", "System/1.jpg").put("DefaultModelID", 13).put("VIPEndTime", 0).put("Token", "").put("PhoneModel", r.s("PhoneModel")));
            return "T";
        }
        int uid = r.uid;
        if (r.has("UserLog")) {
            s.userLog.add(new JSONObject().put("UserID", uid).put("Log", r.s("Log")).put("Important", r.i("Important", 0)).put("Time", ApiServer.now()));
            return "T";
        }
        JSONObject u = s.users.get(uid);
        if (u == null) {
            for (String k : LIST) if (r.has(k)) return "[]";
            return "F:请先登录";
        }
        List<JSONObject> l = new ArrayList<>();
        if (r.has("UserInfo")) return userJson(u).toString();
        if (r.has("UserShut")) {
            s.users.remove(uid);
            s.favors.remove(uid);
            s.history.remove(uid);
            s.models.values().removeIf(m -> m.optInt("UserID") == uid);
            for (List<JSONObject> data : List.of(s.fitSaves, s.guestbook, s.wants)) data.removeIf(o -> o.optInt("UserID") == uid);
            return "T";
        }
        List<Integer> favors = ApiServer.list(s.favors, uid), history = ApiServer.list(s.history, uid);
        if (r.has("AddFavor")) {
            Integer id = r.i("ClothesID", 0);
            if (!s.clothes.containsKey(id)) return "F:没有该衣服";
            favors.remove(id);
            favors.add(0, id);
            return "T";
        }
        if (r.has("DeleteFavor")) {
            favors.remove((Integer) r.i("ClothesID", 0));
            return "T";
        }
        if (r.has("DeleteFavorMuti")) {
            for (int id : ApiServer.ids(r.s("ClothesIDs"))) favors.remove((Integer) id);
            return "T";
        }
        if (r.has("GetFavor") || r.has("GetHistory")) {
            for (int id : r.has("GetFavor") ? favors : history) {
                JSONObject c = s.clothes.get(id);
                if (c != null && ApiServer.match(c, r.i("Sex", -1), r.i("AgeBegin", -1), r.i("AgeEnd", -1)))
                    l.add(s.cloth(c, uid, "Title", "SmallPath_Preview"));
            }
            return new JSONArray(l).toString();
        }
        if (r.has("DeleteHistoryAll")) {
            history.clear();
            return "T";
        }
        if (r.has("ChangeHeadCustom")) {
            if (Art.read(r.body) == null) return "F:图片格式错误";
            String path = "u/" + uid + "_" + s.nextID++ + ".jpg";
            s.files.put(path, r.body);
            u.put("HeadPath", path);
            return "T:" + path;
        }
        if (r.has("ChangeHeadSystem")) {
            String n = r.s("ChangeHeadSystem").replace("System/", "").replace(".jpg", "");
            if (!n.matches("\\d+") || Integer.parseInt(n) < 1 || Integer.parseInt(n) > 90) return "F:没有该头像";
            u.put("HeadPath", "System/" + Integer.parseInt(n) + ".jpg");
            return "T";
        }
        if (r.has("UserPetName")) {
            String name = r.s("UserPetName");
            if (name.length() < 2 || name.length() > 10) return "F:昵称应为2-10个字";
            u.put("PetName", name);
            return "T";
        }
        if (r.has("DefaultModelID")) {
            JSONObject m = s.models.get(r.i("DefaultModelID", 0));
            if (m == null || m.getInt("UserID") != 0 && m.getInt("UserID") != uid) return "F:没有该模特";
            u.put("DefaultModelID", m.getInt("ModelID"));
            return "T";
        }
        if (r.has("FitSave")) {
            JSONObject m = s.models.get(r.i("ModelID", 0));
            BufferedImage img = Art.read(r.body);
            if (m == null || ApiServer.ids(r.s("ClothesIDs")).length == 0) return "F:参数错误";
            if (img == null) return "F:图片格式错误";
            int id = s.nextID++;
            String small = "fs/" + id + ".jpg", big = "fs/" + id + "_b.jpg";
            s.files.put(big, r.body);
            s.files.put(small, Art.fill(img, 377, 600, null, false));
            s.fitSaves.add(0, new JSONObject().put("UserClothesFitSaveID", id).put("UserID", uid).put("ImagePath", small).put("ImagePathBig", big)
                    .put("ModelID", m.getInt("ModelID")).put("ClothesIDs", r.s("ClothesIDs")).put("ClothesSceneID", r.i("ClothesSceneID", 1))
                    .put("Sex", m.getInt("Sex")).put("AgeBegin", m.getInt("AgeBegin")).put("AgeEnd", m.getInt("AgeEnd")).put("AddTime", ApiServer.now()));
            return "T";
        }
        if (r.has("MyFitSave")) {
            for (JSONObject f : s.fitSaves)
                if (f.getInt("UserID") == uid)
                    l.add(ApiServer.pick(f, "UserClothesFitSaveID", "ImagePath", "ImagePathBig", "Sex", "AgeBegin", "AgeEnd", "ModelID", "ClothesSceneID", "ClothesIDs"));
            return ApiServer.page(l, r, 20);
        }
        if (r.has("FitSaveDeleteByID")) {
            int[] ids = ApiServer.ids(r.s("UserClothesFitSaveIDs"));
            s.fitSaves.removeIf(f -> f.optInt("UserID") == uid && java.util.Arrays.stream(ids).anyMatch(i -> i == f.optInt("UserClothesFitSaveID")));
            return "T";
        }
        if (r.has("GuestbookAdd")) {
            if (r.s("Content").isEmpty()) return "F:请填写内容";
            int id = s.nextID++;
            String path = "";
            if (r.body.length > 0) {
                if (Art.read(r.body) == null) return "F:图片格式错误";
                s.files.put(path = "gb/" + id + ".jpg", r.body);
            }
            s.guestbook.add(0, new JSONObject().put("OtherGuestBookID", id).put("UserID", uid).put("Content", r.s("Content"))
                    .put("ImagePath", path).put("Pubtime", ApiServer.now()).put("AnswerContent", ""));
            return "T";
        }
        if (r.has("GuestbookShow")) {
            for (JSONObject g : s.guestbook)
                if (g.getInt("UserID") == uid) l.add(ApiServer.pick(g, "OtherGuestBookID", "Pubtime", "Content", "ImagePath", "AnswerContent"));
            return new JSONArray(l).toString();
        }
        if (r.has("GuestbookDelete")) {
            int id = r.i("GuestbookDelete", 0);
            return s.guestbook.removeIf(g -> g.optInt("UserID") == uid && g.optInt("OtherGuestBookID") == id) ? "T" : "F:没有该留言";
        }
        if (r.has("submitclothes")) {
            String url = r.s("url");
            if (!ApiServer.vip(u)) return "F:VIP会员才能提交衣服";
            if (!url.contains("http") || url.length() < 10 || url.length() > 350) return "F:链接格式错误";
            s.wants.add(0, new JSONObject().put("ClothesWantID", s.nextID++).put("UserID", uid).put("Url", url).put("State", 0)
                    .put("Answer", "").put("AddTime", ApiServer.now()).put("UpdateTime", "").put("ClothesID", 0));
            return "T";
        }
        if (r.has("submitclotheslist")) {
            for (JSONObject w : s.wants)
                if (w.getInt("UserID") == uid) l.add(ApiServer.pick(w, "ClothesWantID", "State", "AddTime", "Url", "Answer", "UpdateTime", "ClothesID"));
            return new JSONArray(l).toString();
        }
        if (r.has("submitclothesdelete")) {
            int id = r.i("id", 0);
            return s.wants.removeIf(w -> w.optInt("UserID") == uid && w.optInt("ClothesWantID") == id && (w.optInt("State") == 0 || w.optInt("State") == 4))
                    ? "T" : "F:不能删除该链接";
        }
        return "F:未知的请求";
    }
}
