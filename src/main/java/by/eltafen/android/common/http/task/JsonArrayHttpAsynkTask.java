/*
 * Task that loads its URL as a JSON array through the shared client and leaves success to
 * subclasses.
 */
package by.eltafen.android.common.http.task;

import by.eltafen.android.common.http.HttpClient;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.exception.InternetConnectionException;
import by.eltafen.android.common.http.exception.InvalidStatusException;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class JsonArrayHttpAsynkTask extends CommonHttpAsynkTask<JSONArray> {

	public JsonArrayHttpAsynkTask(String url, boolean showLoading, boolean checkInternetConnection, ICommonTaskDelegate delegate) {
		super(url, showLoading, checkInternetConnection, delegate);
	}
	
	public JsonArrayHttpAsynkTask(String url) {
		super(url);
	}

	@Override
	public JSONArray load(HttpClient httpClient)
			throws InternetConnectionException {
		// JSON and status failures are stored as parse errors and null is returned, so
		// onPostExecute reports them instead of calling success. Connection errors propagate to
		// the base class.
		try {
			return httpClient.loadJSONArray(getUrl(), getCacheContent());
		} catch (JSONException e) {
			setParseContentException(e);
		} catch (InvalidStatusException e) {
			setParseContentException(e);
		}
		return null;
	}

	/**
	 * Null by default; override it to pass a cache strategy to the client.
	 */
	public HttpClient.ICacheContent getCacheContent() {
		return null;
	}

}
