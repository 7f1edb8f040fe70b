/*
 * Loads a signed VK API URL and turns its "response" field into a list of models, then hands that
 * list to the success callback. load accepts a JSON array or a JSON object under "response".
 * Arrays go through convertJSONArrayResponse and then the convertResultList hook. Objects go
 * through convertJSONObjectResponse, which subclasses override. If VK returns an error, load
 * stores the reply in vkError, and onPostExecute later routes it to the error handler instead of
 * reporting success.
 */
package by.eltafen.android.vkinlens.vk.task;

import by.eltafen.android.common.http.HttpClient;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.exception.InternetConnectionException;
import by.eltafen.android.common.http.exception.InvalidStatusException;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.http.json.JSONConverterUtil;
import by.eltafen.android.common.http.task.ModelArrayHttpAsynkTask;
import by.eltafen.android.vkinlens.vk.VkOAuthHelper;
import by.eltafen.android.vkinlens.vk.error.VkErrorHandler;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VkListTask<T extends BaseModel> extends ModelArrayHttpAsynkTask<T> {
	
	private ISuccess<List<T>> success;
	private JSONObject vkError;
	/**
	 * Passed through to JSONConverterUtil.convertArrayToList; the shorter constructors leave it at
	 * 0.
	 */
	private int converterOffset = 0;

	public VkListTask(String url, ISuccess<List<T>> success, ICommonTaskDelegate activity, boolean showLoading, int converterOffset) {
		super(VkOAuthHelper.sign(url), showLoading, true, activity);
		this.success = success;
		this.converterOffset = converterOffset;
	
	}
	public VkListTask(String url, ISuccess<List<T>> success, ICommonTaskDelegate activity) {
		this(VkOAuthHelper.sign(url), success, activity, true);
	}
	
	public VkListTask(String url, ISuccess<List<T>> success, ICommonTaskDelegate activity, boolean showLoading) {
		this(VkOAuthHelper.sign(url), success, activity, showLoading, 0);
	}

	@Override
	public List<T> load(HttpClient httpClient) throws InternetConnectionException {
		// Stays null when VK returns an error or parsing fails, so the result in those cases is
		// null.
		List<T> response = null;
		try {
			JSONObject jsonObject = httpClient.loadJSONObject(getUrl());
			if (VkErrorHandler.isError(jsonObject)) {				
				vkError = jsonObject;
			} else {
				JSONArray jsonArray = null;
				JSONObject jsonObj = null;
				// getJSONArray throws when "response" is an object, so the catch reads it as an
				// object instead. If "response" is neither an array nor an object, the
				// JSONException from getJSONObject reaches the outer catch.
				try {
					jsonArray = jsonObject.getJSONArray("response");
				} catch(Exception e) {
					jsonObj = jsonObject.getJSONObject("response");
				}
			    if(jsonArray != null){
			    	 // The array path and the object path are exclusive, because jsonArray stays
			    	 // null whenever the object branch ran.
			    	 List<T> newmodelList = convertJSONArrayResponse(jsonArray);
					 response = convertResultList(newmodelList);	    	 
			    } else {
			    	response = convertJSONObjectResponse(jsonObj);
			    }
				
			}
		} catch (JSONException e) {
			setParseContentException(e);
		} catch (InvalidStatusException e) {
			setParseContentException(e);
		}		
		return response;
	}	

	public List<T> convertJSONArrayResponse(JSONArray jsonArray) throws JSONException {
		return JSONConverterUtil.convertArrayToList(converterOffset, jsonArray, getModelCreator());
	}	

	/**
	 * Subclasses can override this hook to filter or reshape the parsed list; by default it
	 * returns the list unchanged.
	 */
	public List<T> convertResultList(List<T> response) {
		return response;
	}	
	
	/**
	 * Returns null by default, so an object-shaped "response" gives a null result unless a
	 * subclass overrides this.
	 */
	public List<T> convertJSONObjectResponse(JSONObject jsonObject) throws JSONException {
		
		return null;
	}

	@Override
	protected void onPostExecute(List<T> result) {
		// A stored VK error takes precedence, so the base class's result handling is skipped
		// completely.
		if (vkError != null) {
			onVkError(vkError);
		} else {
			super.onPostExecute(result);
		}
	}
	
	public void onVkError(JSONObject object) {
		VkErrorHandler.handleVkErrorMessage(getDelegate(), object);
	}
	
	@Override
	public void success(List<T> models) {	
		success.success(models);
	}

}
