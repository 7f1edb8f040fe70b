/*
 * Holds a shared location as a type string and a coordinates string of latitude and longitude
 * separated by one space. It builds a static map preview address from those coordinates and
 * resolves a readable address lazily. getAddress with an adapter starts one background
 * reverse-geocoding task and shows a loading string meanwhile. When the task finishes, it stores
 * the address on this instance and tells the adapter to refresh, so the next bind returns the
 * text.
 */
package by.eltafen.android.vk.contacts.content.bo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import by.eltafen.android.common.adapter.AbstractAdapter;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.util.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Geo extends BaseModel {

	private static final String TYPE = "type";
	private static final String COORDINATES = "coordinates";
	
	private static final String MAPS_PREFIX = "http://maps.googleapis.com/maps/api/staticmap?center=";
	private static final String MAPS_CENTER = "&markers=color:black|";
	private static final String MAPS_POSTFIX = "&zoom=14&size=200x200&sensor=false";
	
	public Geo() {
		super();
	}

	public Geo(JSONObject pJSONObject) {
		super(pJSONObject);
	}

	public Geo(Parcel pSource) {
		super(pSource);
	}

	public Geo(String pJsonString) throws JSONException {
		super(pJsonString);
	}
	
	public String getType() {
		return getString(TYPE);
	}
	
	/**
	 * Splits on a single space, so index 0 is latitude and index 1 is longitude, matching what
	 * setCoordinates writes; the coordinates key must be present.
	 */
	public String[] getCoordinates() {
		String coordinates = getString(COORDINATES);
		return coordinates.split(" ");
	}
	
	public void setType(String type) {
		set(TYPE, type);
	}
	
	/**
	 * Writes "latitude longitude", so 53.9 and 27.56 give "53.9 27.56", the format that
	 * getCoordinates and the geocoding task parse.
	 */
	public void setCoordinates(double latitude, double longtitude) {
		set(COORDINATES, latitude + " " + longtitude);
	}
	
	public String getPreview() {
		String[] coordinates = getCoordinates();
		// The same latitude,longitude pair is used both as the map center and as the marker
		// position.
		return MAPS_PREFIX + coordinates[0] + "," +  coordinates[1] + MAPS_CENTER + coordinates[0] + "," +  coordinates[1] + MAPS_POSTFIX;
	}
	
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
	
	/**
	 * Set while a geocoding task runs so that repeated binds do not start a second task;
	 * onPostExecute resets it.
	 */
	private boolean startLoading = false;
	/**
	 * Kept in a plain field, not in the JSON read by get and set. Null means not yet resolved, and
	 * "" means the lookup finished without a result.
	 */
	private String address = null;
	
	public String getAddress(AbstractAdapter adapter, Context ctx) {
		// Only null triggers a lookup; an empty result from an earlier lookup is returned as is
		// and not retried.
		if (address == null) {
			if (!startLoading) {
				startLoading = true;
				new ReverseGeocodingTask(ctx, adapter).execute(this);
			}
			return StringUtil.getStringResource("loading", ctx);
		}
		return address;
	}
	
	private class ReverseGeocodingTask extends AsyncTask<Geo, Void, Void> {
		Context mContext;
		AbstractAdapter adapter;
		
		public ReverseGeocodingTask(Context context, AbstractAdapter adapter) {
			super();
			mContext = context;
			this.adapter = adapter;
		}

		@Override
		protected Void doInBackground(Geo... params) {
		    // Runs off the main thread and writes the outer address field directly; the adapter
		    // refresh happens later, in onPostExecute.
		    Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
		    
		    Address addressModel = null;
		    List<Address> addresses = null;
		    try {
		    	Geo geo = params[0];
		    	if (geo != null) {
		    		String[] coordinates = geo.getCoordinates();
			    	Double longitude = Double.valueOf(coordinates[1]);
			    	Double latitude = Double.valueOf(coordinates[0]);
			        // Requests at most one address for this location.
			        addresses = geocoder.getFromLocation(latitude, longitude, 1);
		    	}
		        
		    } catch (IOException ioException) {
		    	// On an I/O failure, addresses stays null and the address becomes "" below.
		    	ioException.printStackTrace();
		    }
		    
		    if (addresses != null && addresses.size() > 0) 
		         addressModel = addresses.get(0);

		    if (addressModel != null) {
		    	String countryName = addressModel.getCountryName();
		    	String locality = addressModel.getLocality();
		    	String addressLine = addressModel.getAddressLine(0);
		    	address = countryName != null ? countryName : "";
		    	if (locality != null) {
		    		if (!StringUtil.isEmpty(address)) {
		    			address += ", ";
		    		}
		    		address += locality;
		    	}
		    	if (addressLine != null) {
		    		if (!StringUtil.isEmpty(address)) {
		    			address += ", ";
		    		}
		    		address += addressLine;
		    	}
		    } else {
		    	address = "";
		    }
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the main thread after the address is set, so the adapter rebinds and
			// getAddress returns the stored text; the adapter reference is then dropped and
			// loading is allowed again.
			adapter.notifyDataSetChanged();
			adapter = null;
			startLoading = false;
		}
	}
	
    public static BaseModel.ICreator<Geo> MODEL_CREATOR = new BaseModel.ICreator<Geo>() {
        @Override
        public Geo create(JSONObject pJSONObject) {
            return new Geo(pJSONObject);
        }
    };

    public static final Parcelable.Creator<Geo> CREATOR = new Parcelable.Creator<Geo>() {
        @Override
        public Geo[] newArray(int size) {
            return new Geo[size];
        }

        @Override
        public Geo createFromParcel(Parcel source) {
            return new Geo(source);
        }
    };
}
