/*
 * Task that loads a JSON object, builds a single model from it through the subclass's creator, and
 * passes the model through onPrepareResult before success receives it. JSON and status failures
 * are stored as parse errors and give a null result, and connection errors propagate to the base
 * class.
 */
package by.eltafen.android.common.http.task;

import by.eltafen.android.common.http.HttpClient;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.exception.InternetConnectionException;
import by.eltafen.android.common.http.exception.InvalidStatusException;
import by.eltafen.android.common.http.json.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ModelHttpAsynkTask<T extends BaseModel> extends CommonHttpAsynkTask<T> {
	
	public ModelHttpAsynkTask(String url, boolean showLoading,
			boolean checkInternetConnection, ICommonTaskDelegate delegate) {
		super(url, showLoading, checkInternetConnection, delegate);
	}
	
	public ModelHttpAsynkTask(String url) {
		super(url);
	}

	@Override
	public T load(HttpClient httpClient) throws InternetConnectionException {
		try {
            BaseModel.ICreator<T> baseModelCreator = getModelCreator();
			// The fetch and the model construction share one try block, so a JSONException raised
			// by either one becomes a parse error.
			T result = baseModelCreator.create(getJSONObject(httpClient)); 
			return onPrepareResult(result);
		} catch (JSONException e) {
			setParseContentException(e);
		} catch (InvalidStatusException e) {
			setParseContentException(e);
		}
		return null;
	}
	
	/**
	 * Overridable hook for how the object is fetched; the default loads the task URL with the
	 * cache strategy.
	 */
	protected JSONObject getJSONObject(HttpClient httpClient) throws JSONException, InternetConnectionException, InvalidStatusException {
		return httpClient.loadJSONObject(getUrl(), getCacheContent());
	}

	/**
	 * Runs on the background thread, so a subclass can adjust the model here before success sees
	 * it on the UI thread.
	 */
	public T onPrepareResult(T result) {
		return result;
	}
	
	public HttpClient.ICacheContent getCacheContent() {
		return null;
	}

	public abstract BaseModel.ICreator<T> getModelCreator();

}
