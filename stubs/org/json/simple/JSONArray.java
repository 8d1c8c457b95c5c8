// Stand-in for json-simple's JSONArray (the served jar is replaced by this package): a list that writes itself as JSON through gson.
package org.json.simple;

import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public class JSONArray extends ArrayList {

    public String toJSONString() {
        return JSONObject.GSON.toJson(this);
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
