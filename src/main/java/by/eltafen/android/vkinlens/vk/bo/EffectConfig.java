/*
 * Holds the settings for applying an effect to a photo: the photo URI, an effect id, and integer
 * frame and grain values, each stored under a named key in the BaseModel JSON. The key constants
 * are public, so other code can read or write the same values by name. Setters write through set()
 * and getters read back with getString or getInt. CREATOR and MODEL_CREATOR rebuild instances from
 * a Parcel or a JSONObject.
 */
package by.eltafen.android.vkinlens.vk.bo;

import android.os.Parcel;
import android.os.Parcelable;

import by.eltafen.android.common.http.json.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class EffectConfig extends BaseModel {

	public static final String PARAM_EFFECT_FRAME = "frame";
	public static final String PARAM_EFFECT_GRAIN = "grain";

	public static final String PARAM_PHOTO_URI = "photo_uri";
	public static final String PARAM_EFFECT_ID = "effect_id";

	public EffectConfig() {
		super();
	}

	public EffectConfig(JSONObject object) {
		super(object);
	}

	public EffectConfig(Parcel parcel) {
		super(parcel);
	}

	public EffectConfig(String json) throws JSONException {
		super(json);
	}

	public String getPhotoUri() {
		return getString(PARAM_PHOTO_URI);
	}

	public String getEffectId() {
		return getString(PARAM_EFFECT_ID);
	}

	/**
	 * No default is supplied here; compare Like.getCount, which turns a null from getInt into 0.
	 */
	public Integer getFrame() {
		return getInt(PARAM_EFFECT_FRAME);
	}

	public Integer getGrain() {
		return getInt(PARAM_EFFECT_GRAIN);
	}

	public void setPhotoUri(String value) {
		set(PARAM_PHOTO_URI, value);
	}

	public void setEffectId(String effectId) {
		set(PARAM_EFFECT_ID, effectId);
	}

	public void setFrame(Integer frame) {
		set(PARAM_EFFECT_FRAME, frame);
	}

	public void setGrain(Integer grain) {
		set(PARAM_EFFECT_GRAIN, grain);
	}

	public static final Parcelable.Creator<EffectConfig> CREATOR = new Parcelable.Creator<EffectConfig>() {
		public EffectConfig createFromParcel(Parcel parcel) {
			return new EffectConfig(parcel);
		}

		public EffectConfig[] newArray(int size) {
			return new EffectConfig[size];
		}
	};

	public static ICreator<EffectConfig> MODEL_CREATOR = new ICreator<EffectConfig>() {
		public EffectConfig create(JSONObject jsonObject) {
			return new EffectConfig(jsonObject);
		}
	};
}
