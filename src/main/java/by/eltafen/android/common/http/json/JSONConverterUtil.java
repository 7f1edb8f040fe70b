/*
 * Helpers that turn JSON arrays into model lists through a creator callback, and that read a field
 * which may hold either an array or a single object.
 */
package by.eltafen.android.common.http.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONConverterUtil {

	public static List convertArrayToList(JSONArray jsonArray, BaseModel.ICreator modelCreator) throws JSONException {
		return convertArrayToList(0, jsonArray, modelCreator);
	}

	@SuppressWarnings("unchecked")
	public static List convertArrayToList(int start, JSONArray jsonArray, BaseModel.ICreator modelCreator) throws JSONException {
		// Null or empty input returns null rather than an empty list, so callers and their success
		// handlers must allow for null.
		if (jsonArray == null || jsonArray.length() <=0)
			return null;
		List objects = new ArrayList();
		// Elements before start are skipped; a start at or beyond the length gives an empty,
		// non-null list.
		for (int i = start; i < jsonArray.length(); i++) {
			// JSON null entries are dropped, so the list can be shorter than the array. For
			// example, [a, null, b] read from index 0 gives two models.
			if (!jsonArray.isNull(i)) {
				objects.add(modelCreator.create(jsonArray.getJSONObject(i)));
			}
		}
		return objects;
	}

    public static JSONArray getArray(JSONObject jsonObject, String key) throws JSONException {
        try {
            // A null object returns null. If the value is neither an array nor an object, the
            // getJSONObject call in the catch throws a JSONException out of this method.
            return  jsonObject == null ? null : jsonObject.getJSONArray(key);
        } catch (JSONException e) {
            // a single object instead of an array is wrapped into a one-element array
            JSONObject innerJsonObject = jsonObject.getJSONObject(key);
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(innerJsonObject);
            return jsonArray;
        }
    }
}
