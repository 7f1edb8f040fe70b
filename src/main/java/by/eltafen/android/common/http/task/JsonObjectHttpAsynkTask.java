/*
 * Task that loads its URL as a JSON object through the shared client and leaves success to
 * subclasses.
 */
package by.eltafen.android.common.http.task;

import by.eltafen.android.common.http.HttpClient;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.exception.InternetConnectionException;
import by.eltafen.android.common.http.exception.InvalidStatusException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonObjectHttpAsynkTask extends CommonHttpAsynkTask<JSONObject> {
	
	public JsonObjectHttpAsynkTask(String url, boolean showLoading,
			boolean checkInternetConnection, ICommonTaskDelegate delegate) {
		super(url, showLoading, checkInternetConnection, delegate);
	}
	
	public JsonObjectHttpAsynkTask(String url) {
		super(url);
	}

	@Override
	public JSONObject load(HttpClient httpClient) throws InternetConnectionException {
		try {
			// JSON and status failures become parse errors. An OutOfMemoryError while loading goes
			// to the other-error path, so the delegate hears about it instead of the process
			// failing. In each of these cases null is returned.
			return httpClient.loadJSONObject(getUrl(), getCacheContent());
		} catch (JSONException e) {
			setParseContentException(e);
		} catch (InvalidStatusException e) {
			setParseContentException(e);
        } catch (OutOfMemoryError e) {
            setOtherError(e);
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
