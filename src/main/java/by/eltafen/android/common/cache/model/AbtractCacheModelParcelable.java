/*
 * Base for cacheable models that can be built from JSON, from a Parcel or empty, and whose getJson
 * serializes the model's JSON object while holding the instance lock.
 */
package by.eltafen.android.common.cache.model;

import android.os.Parcel;

import by.eltafen.android.common.cache.annotation.Cache;
import by.eltafen.android.common.http.json.BaseModel;

import java.util.ConcurrentModificationException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbtractCacheModelParcelable extends BaseModel implements ICacheModelParcelable {

    public AbtractCacheModelParcelable() {
    }

    public AbtractCacheModelParcelable(JSONObject json) {
        super(json);
    }

    public AbtractCacheModelParcelable(Parcel in) {
        super(in);
    }

    public AbtractCacheModelParcelable(String json) throws JSONException {
        super(json);
    }

    @Override
    @Cache
    public String getJson() {
        JSONObject jsonObject = getJSONObject();
        synchronized (this) {
            String json;
            try {
                json = jsonObject.toString();
            } catch (ConcurrentModificationException e) {
                // If the object changes during serialization, getJson calls itself again, which
                // fetches the JSON object afresh, and it keeps repeating until one serialization
                // finishes without interruption.
                json = getJson();
            }
            return json;
        }
    }
}
