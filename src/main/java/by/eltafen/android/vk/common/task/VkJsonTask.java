/*
 * Fetches a JSON object from a signed API URL and delivers it to an ISuccess callback. load runs
 * in the background. When error checking is on, it keeps an error reply in vkError and returns
 * null. onPostExecute, on the UI thread, then sends that reply, tagged with the task's URL, to
 * VkErrorHandler instead of taking the normal success path.
 */
package by.eltafen.android.vk.common.task;

import android.content.Context;

import by.eltafen.android.common.http.HttpClient;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.exception.InternetConnectionException;
import by.eltafen.android.common.http.task.JsonObjectHttpAsynkTask;
import by.eltafen.android.common.http.task.support.IExecute;
import by.eltafen.android.vk.common.VkErrorHandler;
import by.eltafen.android.vk.common.VkOAuthHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class VkJsonTask extends JsonObjectHttpAsynkTask {

	private boolean isCheckError = true;
	private ISuccess<JSONObject> success;

	private JSONObject vkError;

	public VkJsonTask(String url, ISuccess<JSONObject> success, ICommonTaskDelegate delegate) {
		// Only this constructor accepts a null URL, passing it on unsigned; the other two always
		// sign.
		super(url == null ? null : VkOAuthHelper.sign(url), true, true, delegate);
		this.success = success;
	}
	public VkJsonTask(String url, ISuccess<JSONObject> success, boolean isShowLoading, ICommonTaskDelegate delegate) {
		super(VkOAuthHelper.sign(url), isShowLoading, true, delegate);
		this.success = success;
	}

	/**
	 * Passing false for isCheckError sends error replies to the success callback like any other
	 * object.
	 */
	public VkJsonTask(String url, ISuccess<JSONObject> success, boolean isShowLoading, ICommonTaskDelegate delegate, boolean isCheckError) {
		super(VkOAuthHelper.sign(url), isShowLoading, true, delegate);
		this.success = success;
		this.isCheckError = isCheckError;
	}


	@Override
	public JSONObject load(HttpClient httpClient) throws InternetConnectionException {
		JSONObject result = super.load(httpClient);
		if (isCheckError && VkErrorHandler.isError(result)) {
			vkError = result;
			return null;
		}
		return result;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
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
	public void success(JSONObject result) {
		success.success(result);
	}

	@Override
	protected IExecute<HttpClient> getExecutor() {
		IExecute<HttpClient> supportExecutor = null;
		try {
			// Any failure to load or create the executor class is swallowed, and null is returned.
			supportExecutor = (IExecute<HttpClient>) Class.forName("by.eltafen.android.vk.support.TaskExecute").newInstance();
		} catch (Exception e) {
		}
		return supportExecutor;
	}
}
