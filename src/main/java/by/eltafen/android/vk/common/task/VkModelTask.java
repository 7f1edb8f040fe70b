/*
 * Loads one model from a signed API URL and delivers it to an ISuccess callback. load reads the
 * reply in the background. A missing reply becomes a parse error and an error reply is kept in
 * vkError. Otherwise the "response" object goes through convertJSONObjectResponse, which by
 * default builds the model with the subclass's creator. onPostExecute then sends a kept error,
 * tagged with the task's URL, to VkErrorHandler, and leaves every other outcome to the parent
 * class.
 */
package by.eltafen.android.vk.common.task;

import android.content.Context;

import by.eltafen.android.common.http.HttpClient;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.exception.InternetConnectionException;
import by.eltafen.android.common.http.exception.InvalidStatusException;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.http.task.ModelHttpAsynkTask;
import by.eltafen.android.common.http.task.support.IExecute;
import by.eltafen.android.vk.common.VkErrorHandler;
import by.eltafen.android.vk.common.VkOAuthHelper;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VkModelTask<T extends BaseModel> extends ModelHttpAsynkTask<T> {

	private ISuccess<T> success;

	private JSONObject vkError;

	public VkModelTask(String url, ISuccess<T> success, ICommonTaskDelegate delegate) {
		super(VkOAuthHelper.sign(url), true, true, delegate);
		this.success = success;
	}

	@Override
	public T load(HttpClient httpClient) throws InternetConnectionException {
		T result = null;
		try {
			// A null reply from loadJSONObject is reported as a parse error.
			JSONObject json = httpClient.loadJSONObject(getUrl());
			if (json == null) {
				setParseContentException(new JSONException("No JSON object in the reply"));
			} else if (VkErrorHandler.isError(json)) {
				vkError = json;
			} else {
				// A reply whose "response" is missing or is not an object throws JSONException
				// here; it is reported as a parse error and the result is null.
				JSONObject jsonObject = json.getJSONObject("response");
				result = convertJSONObjectResponse(jsonObject);
			}
		} catch (JSONException e) {
			setParseContentException(e);
		} catch (InvalidStatusException e) {
			setParseContentException(e);
		}
		return result;
	}

	public T convertJSONObjectResponse(JSONObject jsonObject) throws JSONException {
		return getModelCreator().create(jsonObject);
	}

	@Override
	protected void onPostExecute(T result) {
		if (vkError != null) {
			try {
				vkError.put("task_url", getUrl());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Context context = getDelegate().getContext();
			// Without a context the error is dropped and no callback runs.
			if (context != null) {
				VkErrorHandler.get(context).handleVkErrorMessage(getDelegate(), getTaskCreator(), vkError);
			}
		} else {
			super.onPostExecute(result);
		}
	}

	@Override
	public void success(T result) {
		success.success(result);
	}

	@Override
	protected IExecute<HttpClient> getExecutor() {
		IExecute<HttpClient> supportExecutor = null;
		try {
			// Unlike VkListTask, there is no fallback: null is returned when the support executor
			// class cannot be loaded or created.
			supportExecutor = (IExecute<HttpClient>) Class.forName("by.eltafen.android.vk.support.TaskExecute").newInstance();
		} catch (Exception e) {
		}
		return supportExecutor;
	}
}
