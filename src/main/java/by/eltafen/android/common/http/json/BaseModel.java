package by.eltafen.android.common.http.json;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model backed by the JSON object of the API's reply; it travels through a Parcel as that JSON.
 */
public class BaseModel implements Parcelable {

    public interface ICreator<T extends BaseModel> {
        T create(JSONObject json);
    }

    private final JSONObject json;

    protected BaseModel() {
        json = new JSONObject();
    }

    protected BaseModel(JSONObject json) {
        // A null object becomes an empty one, so the getters never meet a null json.
        this.json = json == null ? new JSONObject() : json;
    }

    protected BaseModel(Parcel in) {
        this(parse(in.readString()));
    }

    protected BaseModel(String json) throws JSONException {
        this(new JSONObject(json));
    }

    /**
     * A Parcel string that fails to parse gives an empty model rather than an error.
     */
    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public JSONObject getJSONObject() {
        return json;
    }

    protected Object get(String key) {
        // A JSON null and a missing key both read as null.
        return json.isNull(key) ? null : json.opt(key);
    }

    protected String getString(String key) {
        Object value = get(key);
        // Any non-null value comes back as its text, numbers and objects included.
        return value == null ? null : value.toString();
    }

    protected Long getLong(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            // Fractions are cut off: 2.9 gives 2.
            return ((Number) value).longValue();
        }
        try {
            // Text such as "42" is parsed. Text that is not a whole number, such as "2.5", gives
            // null.
            return value == null ? null : Long.valueOf(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    protected Integer getInt(String key) {
        Long value = getLong(key);
        // Values outside the int range wrap: 4294967297 gives 1.
        return value == null ? null : value.intValue();
    }

    /**
     * The API gives flags as 1 and 0 as well as true and false.
     */
    protected Boolean getBoolean(String key) {
        Object value = get(key);
        if (value == null) {
            return null;
        } else if (value instanceof Number) {
            // Any non-zero number is true, but 0.5 is false because intValue cuts it to 0.
            return ((Number) value).intValue() != 0;
        }
        // "true" in any letter case, or "1", is true; all other text is false.
        return Boolean.valueOf(value.toString()) || "1".equals(value.toString());
    }

    protected JSONObject getJSONObject(String key) {
        Object value = get(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    protected JSONArray getJSONArray(String key) {
        Object value = get(key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    /**
     * Stores the value under the key; a model is stored as its JSON object, null removes the key.
     */
    protected void set(String key, Object value) {
        if (value instanceof BaseModel) {
            value = ((BaseModel) value).getJSONObject();
        }
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // put rejects NaN and infinite numbers; that comes out as IllegalArgumentException
            // naming the key.
            throw new IllegalArgumentException(key, e);
        }
    }

    protected <T extends BaseModel> T getModel(String key, ICreator<T> creator) {
        JSONObject object = getJSONObject(key);
        return object == null ? null : creator.create(object);
    }

    protected <T extends BaseModel> List<T> getListModel(String key, ICreator<T> creator) {
        return getListModel(0, key, creator);
    }

    /**
     * The models of the array from index start on; entries that are not objects are skipped.
     */
    protected <T extends BaseModel> List<T> getListModel(int start, String key, ICreator<T> creator) {
        JSONArray array = getJSONArray(key);
        if (array == null) {
            return null;
        }
        List<T> list = new ArrayList<T>();
        // A start past the end gives an empty list, not null.
        for (int i = start; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                list.add(creator.create(object));
            }
        }
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON is written, so fields kept outside it are not carried through the Parcel.
        dest.writeString(json.toString());
    }
}
