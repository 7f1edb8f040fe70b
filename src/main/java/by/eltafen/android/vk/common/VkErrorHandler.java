/*
 * Reads the error object in JSON responses from the remote API and reacts by code: toasts for
 * known codes, a permission dialog that can lead to relogin, captcha handling left to a subclass,
 * and for the rest a dialog plus BugSense and Flurry reports. Instances come from a context's
 * getSystemService under a custom name, so the application must hand out a concrete subclass
 * there. relogin clears the OAuth session, preferences and cached models on a background thread,
 * then calls the subclass hooks: onLogoutInBackground on that thread, onLogoutFinished on the UI
 * thread.
 */
package by.eltafen.android.vk.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.ui.DialogBuilder;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.common.support.INewFeature;
import by.eltafen.android.vk.contacts.content.bo.ContactUserItem;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vk.contacts.content.bo.NotifyMessage;
import by.eltafen.android.vk.contacts.content.bo.UserItem;

import com.bugsense.trace.BugSenseHandler;
import com.flurry.android.FlurryAgent;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VkErrorHandler  {

    public static final String VK_ERROR_HANDLER_SERVICE = "VkErrorHandler_service";

    /**
     * Asks the given context first and then its application context; returns null only for a null
     * context and throws when neither supplies an instance.
     */
    public static VkErrorHandler get(Context context) {
    	if (context == null) {
    		return null;
    	}
        //noinspection ResourceType
        VkErrorHandler service = (VkErrorHandler) context.getSystemService(VK_ERROR_HANDLER_SERVICE);
        if (service == null) {
            service = (VkErrorHandler) context.getApplicationContext().getSystemService(VK_ERROR_HANDLER_SERVICE);
        }
        if (service != null) {
            return service;
        }
        throw new IllegalStateException("VkErrorHandler not available");
    }



	/**
	 * True only when the JSON has an "error" key with a non-null value; a null json counts as no
	 * error.
	 */
	public static boolean isError(JSONObject json) {
		return json != null && !json.isNull("error");
	}
	
	/**
	 * Returns -1 when the error object or its error_code is missing or not an int; the
	 * JSONException is only printed.
	 */
	public static int getErrorCode(JSONObject json) {
		int code = -1;
		try {
			code = json.getJSONObject("error").getInt("error_code");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return code;
	}
	
	/**
	 * Returns an empty string on the same failures as getErrorCode.
	 */
	public static String getErrorMessage(JSONObject json) {
		String msg = "";
		try {
			msg = json.getJSONObject("error").getString("error_msg");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msg;
	}
	
	/**
	 * Code 1112 and every unlisted code are ignored without running the callback; each listed code
	 * runs the callback before its toast, so code 100 runs onErrorRunable and then shows
	 * phone_incorrect.
	 */
	public static void handleSignUpError(Context context, JSONObject json, Runnable onErrorRunable) {
		int code = getErrorCode(json);
		if (code == 1004) {//phone already used
			onErrorRunable.run();
			Toast.makeText(context, StringUtil.getStringResource("phone_already_used", context), Toast.LENGTH_SHORT).show();
		} else if (code == 1003) {//phone already invited
			onErrorRunable.run();
			Toast.makeText(context, StringUtil.getStringResource("phone_already_invited", context), Toast.LENGTH_SHORT).show();
		} else if (code != 1112) {
			if (code == 100) {//phone is incorrect
				onErrorRunable.run();
				Toast.makeText(context, StringUtil.getStringResource("phone_incorrect", context), Toast.LENGTH_SHORT).show();
			} else if (code == 176) {//You can't add user to friend list
				onErrorRunable.run();
				Toast.makeText(context, StringUtil.getStringResource("add_user_error", context), Toast.LENGTH_SHORT).show();
			} else if (code == 10) {//server error
				onErrorRunable.run();
				Toast.makeText(context, StringUtil.getStringResource("vk_server_error", context), Toast.LENGTH_SHORT).show();
			} else if (code == 1) {//unknown error
				onErrorRunable.run();
				Toast.makeText(context, StringUtil.getStringResource("vk_unknown_error", context), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Both error_msg and error_code must be present; if either is missing, the exception lands in
	 * the catch below instead of any code branch.
	 */
	public void handleVkErrorMessage(ICommonTaskDelegate delegate, AbstractTaskCreator creator, JSONObject json) {
		final Context context = delegate.getContext();
		try {
			JSONObject error = json.getJSONObject("error");
			final String errDesc = error.getString("error_msg");
			final Integer errCode = error.getInt("error_code");
			// Code 230 is dropped silently, before any dialog or toast.
			if (errCode == 230) return;
			// Code 20 always, and code 7 only when the context is an INewFeature reporting a
			// new-feature call, lead to a permission dialog whose confirm starts relogin; code 7
			// otherwise ends in the generic branch at the bottom.
			if ((errCode == 7 && context instanceof INewFeature && ((INewFeature) context).isNewFeatureCall()) || errCode == 20) {
				// With no context the loading dialog stays up and no permission dialog is shown.
				if (context != null) {
					delegate.dismissLoadingDialog();
					DialogBuilder.confirm(context, StringUtil.getStringResource("error_permission_title"), StringUtil.getStringResource("error_permission_message"), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							VkErrorHandler.this.relogin(delegate);
						}
					});
				}
			} else if (errCode == 201) {
				Toast.makeText(context, StringUtil.getStringResource("error_audio_closed", context), Toast.LENGTH_SHORT).show();
			} else if (errCode == 5) {//relogin
				relogin(delegate);
			} else if (errCode == 14 && creator != null) {//captcha
				Log.d("captcha", json);
				onCapthaHadle(delegate, creator, json);
			} else if (errCode == 176) {//You can't add user to friend list
				Toast.makeText(context, StringUtil.getStringResource("add_user_error", context), Toast.LENGTH_SHORT).show();
			} else if (errCode == 10) {//server error
				Toast.makeText(context, StringUtil.getStringResource("vk_server_error", context), Toast.LENGTH_SHORT).show();
			} else if (errCode == 1) {//unknown error
				Toast.makeText(context, StringUtil.getStringResource("vk_unknown_error", context), Toast.LENGTH_SHORT).show();
			} else {
				// Unrecognised codes are reported to BugSense and Flurry, then shown as a dialog
				// titled "error"; code 7 with message "x" reads "[7]:x".
				BugSenseHandler.sendExceptionMessage("vk_error", "VkErrorHandler", new VkExeption(error.toString()));
				FlurryAgent.onError(String.valueOf(errCode), json.toString(), VkErrorHandler.class.getSimpleName());
				delegate.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						DialogBuilder.simple(context, "error", "["+String.valueOf(errCode)+"]:"+errDesc, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					}
				});
			}
		} catch (final Exception e) {
			// Any exception thrown above, a missing field included, ends here; the dialog's button
			// also finishes the context when it is an Activity.
			delegate.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					DialogBuilder.simple(context, "Uknow Error", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if(context instanceof Activity) {
								((Activity)context).finish();
							}
						}
					});
				}
			});
		}		
	}


	/**
	 * onLogoutInBackground runs only after the session, preferences and the five model caches are
	 * cleared, so it sees the logged-out state; onLogoutFinished follows on the UI thread once
	 * that work returns.
	 */
	public void relogin(final ICommonTaskDelegate delegate) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				Context context = delegate.getContext();
				VkOAuthHelper.exit();
				PreferenceHelper.clear();
				ModelCacheManager.get(context).clearData(UserItem.MODEL_CREATOR, ContactUserItem.MODEL_CREATOR, Dialog.MODEL_CREATOR, NotifyMessage.MODEL_CREATOR, Message.MODEL_CREATOR);
				onLogoutInBackground(context);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				Context context = delegate.getContext();
				onLogoutFinished(context);
			}
		}.execute();

	}

	public abstract void onLogoutFinished(Context context);

	public abstract void onLogoutInBackground(Context context);
	
	/**
	 * Called only for error code 14 with a non-null creator, receiving the full response JSON.
	 */
	public abstract void onCapthaHadle(ICommonTaskDelegate delegate, AbstractTaskCreator creator, JSONObject json);

}
