/*
 * Loads a list of models from a signed API URL, first giving a subclass the chance to supply a
 * cached copy through getFromCache. On a network reply, an error object is kept in vkError, and
 * onPostExecute passes it to onVkError. Otherwise the "response" field is read as an array,
 * converted with the model creator and handed to cacheArray. When it is not an array, it is read
 * as an object and converted by convertJSONObjectResponse. Array and cache results pass through
 * convertResultList, and success forwards the result to the caller's ISuccess.
 */
package by.eltafen.android.vk.common.task;

import android.content.Context;

import by.eltafen.android.common.http.HttpClient;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.exception.InternetConnectionException;
import by.eltafen.android.common.http.exception.InvalidStatusException;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.http.json.JSONConverterUtil;
import by.eltafen.android.common.http.task.ModelArrayHttpAsynkTask;
import by.eltafen.android.common.http.task.support.IExecute;
import by.eltafen.android.vk.common.VkErrorHandler;
import by.eltafen.android.vk.common.VkOAuthHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VkListTask<T extends BaseModel> extends ModelArrayHttpAsynkTask<T> {

	private ISuccess<List<T>> success;

	private JSONObject vkError;

	/**
	 * Passed as the start offset to JSONConverterUtil when turning the response array into models.
	 * It is zero unless the six-argument constructor sets it.
	 */
	private int converterOffset = 0;

	public VkListTask(String url, ISuccess<List<T>> success, ICommonTaskDelegate delegate, boolean isShowLoading, boolean checkSim, int converterOffset) {
		super(VkOAuthHelper.sign(url), isShowLoading, checkSim, delegate);
		this.success = success;
		this.converterOffset = converterOffset;
	}

	public VkListTask(String url, ISuccess<List<T>> success, ICommonTaskDelegate delegate) {
		this(url, success, delegate, true);
	}

	public VkListTask(String url, ISuccess<List<T>> success, ICommonTaskDelegate delegate, boolean isShowLoading) {
		this(url, success, delegate, isShowLoading, true, 0);
	}

	public VkListTask(String url, ISuccess<List<T>> success, ICommonTaskDelegate delegate, boolean isShowLoading, boolean checkSim) {
		this(url, success, delegate, isShowLoading, checkSim, 0);
	}

	@Override
	public List<T> load(HttpClient httpClient) throws InternetConnectionException {
		List<T> result = null;
		try {
			// A non-null cache list skips the network entirely and triggers onCacheResult before
			// conversion.
			List<T> cacheList = getFromCache();
			if (cacheList != null) {
				onCacheResult();
				result = convertResultList(cacheList);
			} else {
				JSONObject json = httpClient.loadJSONObject(getUrl());
				if (json != null) {
					if (VkErrorHandler.isError(json)) {
						vkError = json;
					} else {
						JSONArray jsonArray = null;
						JSONObject jsonObject = null;
						try {
							jsonArray = json.getJSONArray("response");
						} catch (Exception e) {
							// If "response" is neither an array nor an object, this throws a
							// JSONException, which is caught below and reported as a parse error.
							jsonObject = json.getJSONObject("response");
						}
						if (jsonArray != null) {
							List<T> list = convertJSONArrayResponse(jsonArray);
							cacheArray(list);
							result = convertResultList(list);
						} else {
							result = convertJSONObjectResponse(jsonObject);
						}
					}
				}
			}
		} catch (JSONException e) {
			setParseContentException(e);
		} catch (InvalidStatusException e) {
			setParseContentException(e);
		} catch (OutOfMemoryError e) {
			// The error is reported through setOtherError after a request for garbage collection.
			System.gc();
			setOtherError(e);
		}
		return result;
	}

	public void cacheArray(List<T> list) {
		//do nothing
	}

	public List<T> getFromCache() {
		return null;
	}

	public void onCacheResult() {
		//do nothing
	}

	public List<T> convertJSONArrayResponse(JSONArray jsonArray) throws JSONException {
		return JSONConverterUtil.convertArrayToList(converterOffset, jsonArray, getModelCreator());
	}

	public List<T> convertResultList(List<T> list) {
		return list;
	}

	/**
	 * Returns null by default, so an object response gives a null result unless a subclass
	 * overrides this.
	 */
	public List<T> convertJSONObjectResponse(JSONObject jsonObject) throws JSONException {
		return null;
	}

	@Override
	protected void onPostExecute(List<T> result) {
		if (vkError != null) {
			try {
				vkError.put("task_url", getUrl());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			onVkError(vkError);
		} else {
			super.onPostExecute(result);
		}
	}

	/**
	 * Does nothing when the delegate no longer has a context. Subclasses may override it to handle
	 * errors themselves.
	 */
	public void onVkError(JSONObject vkError) {
		Context context = getDelegate().getContext();
		if (context != null) {
			VkErrorHandler.get(context).handleVkErrorMessage(getDelegate(), getTaskCreator(), vkError);
		}
	}

	@Override
	public void success(List<T> result) {
		success.success(result);
	}

	@Override
	protected IExecute<HttpClient> getExecutor() {
		IExecute<HttpClient> supportExecutor = null;
		try {
			supportExecutor = (IExecute<HttpClient>) Class.forName("by.eltafen.android.vk.support.TaskExecute").newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		if (supportExecutor != null) {
			return supportExecutor;
		}
		// Falls back to the parent class's executor when the support executor can't be loaded or
		// created.
		return super.getExecutor();
	}
}
