/*
 * Single-model counterpart of the list task. It loads a signed VK API URL, expects a JSON object
 * under "response" and builds one model from it with the model creator. If VK returns an error,
 * load stores the reply, and onPostExecute sends it to VkErrorHandler in place of the normal
 * result path.
 */
package by.eltafen.android.vkinlens.vk.task;

import by.eltafen.android.common.http.HttpClient;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.exception.InternetConnectionException;
import by.eltafen.android.common.http.exception.InvalidStatusException;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.http.task.ModelHttpAsynkTask;
import by.eltafen.android.vkinlens.vk.VkOAuthHelper;
import by.eltafen.android.vkinlens.vk.error.VkErrorHandler;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VkModelTask<T extends BaseModel> extends ModelHttpAsynkTask<T> {
	
	private ISuccess<T> success;
	private JSONObject vkError;

	public VkModelTask(String url, ISuccess<T> success, ICommonTaskDelegate activity) {
		super(VkOAuthHelper.sign(url), true, true, activity);
		this.success = success;
	}

	@Override
	public T load(HttpClient httpClient) throws InternetConnectionException {
		T response = null;
		try {
			JSONObject jsonObject = httpClient.loadJSONObject(getUrl());
			if (VkErrorHandler.isError(jsonObject)) {				
				vkError = jsonObject;
			} else {
				// getJSONObject throws if "response" is missing or is not an object. The catch
				// below records that exception, and the result stays null.
				JSONObject jsonObj = jsonObject.getJSONObject("response");
				response = convertJSONObjectResponse(jsonObj);				
			}
		} catch (JSONException e) {
			setParseContentException(e);
		} catch (InvalidStatusException e) {
			setParseContentException(e);
		}		
		return  response;
	}	
	
	
	/**
	 * Subclasses can override this to unwrap nested fields before building the model.
	 */
	public T convertJSONObjectResponse(JSONObject jsonObject) throws JSONException {
		return getModelCreator().create(jsonObject);
	}

	@Override
	protected void onPostExecute(T result) {
		// vkError is set only inside load, so a non-null value here means VK rejected the request.
		if (vkError != null) {
			VkErrorHandler.handleVkErrorMessage(getDelegate(), vkError);
		} else {
			super.onPostExecute(result);
		}
	}
	
	@Override
	public void success(T result) {	
		success.success(result);
	}

}
