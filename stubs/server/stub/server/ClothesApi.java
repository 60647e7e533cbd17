// Stand-in of the app's API_Clothes.ashx under Singleton.BaseUrl (the real web API can't be had), for the tests
// and the start command: clothes, sorts, brands, topics and scenes, answered from the data ApiServer holds.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class ClothesApi {
    static final String[] SCENE = {"ClothesSceneID", "BigPath", "SmallPath", "ImageWidth", "ImageHeight", "PersonWidth", "PersonHeight", "PersonX", "PersonY"};
    static final int SHOES = 121;

    static String handle(ApiServer s, ApiServer.Req r) throws Exception {
        int uid = r.uid;
        List<JSONObject> l = new ArrayList<>();
        if (r.has("ClothesDetail")) {
            JSONObject c = s.clothes.get(r.i("ClothesID", 0));
            return c == null ? "F:没有该衣服" : s.cloth(c, uid, "Title", "CheckUrlState", "IsFavor", "TaobaoPictures", "SmallPath_Preview").toString();
        }
        if (r.has("DefaultSearch")) {
            int place = r.i("ClothesPlaceID", -1);
            for (JSONObject c : s.clothes.values())
                if (ApiServer.match(c, r.i("Sex", -1), -1, -1) && (place < 0 || c.getInt("ClothesPlaceID") == place))
                    l.add(s.cloth(c, uid, "Title", "ClothesBrandID", "ClothesBrandName", "SmallPath_Compare", "IsFavor"));
            return ApiServer.page(l, r, 10);
        }
        if (r.has("ClothesSceneSort")) {
            for (JSONObject o : s.sceneSorts.values()) l.add(ApiServer.pick(o, "ClothesSceneSortID", "Name"));
            return new JSONArray(l).toString();
        }
        if (r.has("ClothesScene")) {
            int sort = r.i("ClothesSceneSortID", 0);
            for (JSONObject o : s.scenes.values())
                if (sort <= 0 || o.getInt("ClothesSceneSortID") == sort) l.add(ApiServer.pick(o, SCENE));
            return ApiServer.page(l, r, 20);
        }
        if (r.has("ClothesSceneClick")) return ApiServer.count(s.scenes.get(r.i("ClothesSceneClick", 0)), "ClickNumber");
        if (r.has("GetClothesScene")) {
            JSONObject o = s.scenes.get(r.i("ClothesSceneID", 0));
            return o == null ? "F:没有该场景" : ApiServer.pick(o, SCENE).toString();
        }
        if (r.has("ClothesSortSearch")) return s.searchGroups.toString();
        if (r.has("ClothesSearchNumberBySortIDs") || r.has("ClothesSearchListBySortIDs")) {
            int[] ids = ApiServer.ids(r.s("ClothesSortIDs"));
            for (JSONObject c : s.clothes.values()) {
                boolean all = ApiServer.match(c, r.i("Sex", -1), r.i("AgeBegin", -1), r.i("AgeEnd", -1));
                for (int id : ids) all &= id <= 0 || id == c.getInt("ClothesSortID") || id == c.getInt("ClothesSortBigLevelID");
                if (all) l.add(ApiServer.pick(c, "SmallPath_Preview", "ClothesID", "Title"));
            }
            return r.has("ClothesSearchNumberBySortIDs") ? "T:" + l.size() : ApiServer.page(l, r, 20);
        }
        if (r.has("ClothesSortFittingRoom")) {
            JSONArray first = new JSONArray().put(new JSONObject().put("Name", "全部").put("ClothesSortID", 0)), second = new JSONArray();
            for (JSONObject o : s.sorts.values()) {
                int parent = o.getInt("ParentID");
                if (parent == 0 && o.getInt("ClothesSortID") != SHOES) first.put(ApiServer.pick(o, "Name", "ClothesSortID"));
                if (parent > 0 && parent != SHOES) second.put(ApiServer.pick(o, "Name", "ClothesSortID", "ParentID"));
            }
            return new JSONObject().put("FirstLevel", first).put("SecondLevel", second).toString();
        }
        if (r.has("ClothesFittingRoomSearch")) {
            int big = r.i("BigSortID", 0), small = r.i("SmallSortID", 0);
            for (JSONObject c : s.clothes.values()) {
                int cb = c.getInt("ClothesSortBigLevelID");
                if (ApiServer.match(c, r.i("Sex", -1), r.i("AgeBegin", -1), r.i("AgeEnd", -1))
                        && (big > 0 ? cb == big : cb != SHOES) && (small <= 0 || c.getInt("ClothesSortID") == small))
                    l.add(s.cloth(c, uid, "Title"));
            }
            return ApiServer.page(l, r, 20);
        }
        if (r.has("ClothesSortShoeFittingRoom")) {
            for (JSONObject o : s.sorts.values()) if (o.getInt("ParentID") == SHOES) l.add(ApiServer.pick(o, "ClothesSortID", "Name"));
            return new JSONArray(l).toString();
        }
        if (r.has("ShowClothesIDs")) {
            for (int id : ApiServer.ids(r.s("ClothesIDs"))) if (s.clothes.containsKey(id)) l.add(s.cloth(s.clothes.get(id), uid, "Title"));
            return new JSONArray(l).toString();
        }
        if (r.has("ClothesBrandList")) {
            for (JSONObject b : s.brands.values()) {
                int n = 0;
                for (JSONObject c : s.clothes.values()) if (c.getInt("ClothesBrandID") == b.getInt("ClothesBrandID")) n++;
                l.add(ApiServer.pick(b, "ClothesBrandID", "Name", "IconPath").put("ClothesNumber", n));
            }
            return new JSONArray(l).toString();
        }
        if (r.has("SearchClothesByBrandID")) {
            for (JSONObject c : s.clothes.values())
                if (c.getInt("ClothesBrandID") == r.i("ClothesBrandID", 0)) l.add(ApiServer.pick(c, "SmallPath_Preview", "ClothesID", "Title"));
            return ApiServer.page(l, r, 20);
        }
        if (r.has("ClothesBuyNumberAdd")) return ApiServer.count(s.clothes.get(r.i("ClothesID", 0)), "BuyNumber");
        JSONObject topic = s.topics.get(r.i("ClothesArraySortID", 0));
        if (r.has("ClothesArraySortDetail"))
            return topic == null ? "F:没有该专题" : ApiServer.pick(topic, "Name", "Describe").put("ClothesNumber", topic.getJSONArray("ClothesIDs").length()).toString();
        if (r.has("ClothesArray")) {
            JSONArray ids = topic == null ? new JSONArray() : topic.getJSONArray("ClothesIDs");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject c = s.clothes.get(ids.getInt(i));
                if (c != null) l.add(ApiServer.pick(c, "SmallPath_Preview", "ClothesID", "Title", "BuyUrl"));
            }
            return ApiServer.page(l, r, 20);
        }
        return "F:未知的请求";
    }
}
