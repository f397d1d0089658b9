// Stand-in for midalib's JSONHelpers (library source not in the project), written from its callers.
package it.drabevan.android.midalib.helpers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class JSONHelpers {

    /** Every element must be an object; a null array or any other element throws. */
    public static List<JSONObject> toJObjectList(JSONArray arr) throws JSONException {
        List<JSONObject> res = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++)
            res.add(arr.getJSONObject(i));
        return res;
    }
}
