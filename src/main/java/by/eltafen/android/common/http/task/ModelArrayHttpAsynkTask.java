/*
 * Task that loads a JSON array, turns each non-null element into a model through the subclass's
 * creator, and passes the list through onPrepareResult before success receives it. JSON and status
 * failures are stored as parse errors and give a null result, while connection errors propagate to
 * the base class.
 */
package by.eltafen.android.common.http.task;

import by.eltafen.android.common.http.HttpClient;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.exception.InternetConnectionException;
import by.eltafen.android.common.http.exception.InvalidStatusException;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.http.json.JSONConverterUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class ModelArrayHttpAsynkTask<T extends BaseModel> extends CommonHttpAsynkTask<List<T>> {
	
	public ModelArrayHttpAsynkTask(String url, boolean showLoading,
			boolean checkInternetConnection, ICommonTaskDelegate delegate) {
		super(url, showLoading, checkInternetConnection, delegate);
	}

	public ModelArrayHttpAsynkTask(String url) {
		super(url);
	}

	@Override
	public List<T> load(HttpClient httpClient) throws InternetConnectionException {
		try {
            // The creator is fetched before the request, so a subclass that returns null here gets
            // a failure only once a non-null element has to be converted.
            BaseModel.ICreator<T> baseModelCreator = getModelCreator();
			@SuppressWarnings("unchecked")
			List<T> resultList = JSONConverterUtil.convertArrayToList(getJSONArray(httpClient), baseModelCreator);
			return onPrepareResult(resultList);
		} catch (JSONException e) {
			setParseContentException(e);
		} catch (InvalidStatusException e) {
			setParseContentException(e);
		}
		return null;
	}
	
	/**
	 * Overridable hook for how the array is fetched; the default loads the task URL with the cache
	 * strategy.
	 */
	public JSONArray getJSONArray(HttpClient httpClient) throws JSONException, InternetConnectionException, InvalidStatusException {
		return httpClient.loadJSONArray(getUrl(), getCacheContent());
	}
	
	/**
	 * Runs on the background thread, so a subclass can reshape the list here before it reaches the
	 * UI thread.
	 */
	public List<T> onPrepareResult(List<T> resultList) {
		return resultList;
	}

    public HttpClient.ICacheContent getCacheContent() {
        return null;
    }

	public abstract BaseModel.ICreator<T> getModelCreator();

}
