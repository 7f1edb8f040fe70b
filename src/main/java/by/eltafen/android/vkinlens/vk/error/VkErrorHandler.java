/*
 * Checks VK API JSON responses for an error object and reacts to it. isError and getErrorCode
 * inspect the response, while handleVkErrorMessage chooses what to do by error_code. A few codes
 * show a short toast and stop. Code 5 runs asyncExit, which clears the session, preferences and
 * caches in the background and then opens StartActivity. Any other code is reported to Flurry and
 * BugSense and shown in a dialog.
 */
package by.eltafen.android.vkinlens.vk.error;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.ui.DialogBuilder;
import by.eltafen.android.vk.common.PreferenceHelper;
import by.eltafen.android.vk.common.VkExeption;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.contacts.content.bo.ContactUserItem;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vk.contacts.content.bo.NotifyMessage;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.StartActivity;
import by.eltafen.android.vkinlens.vk.VkClient;
import by.eltafen.android.vkinlens.vk.bo.PhotoAlbum;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;

import com.bugsense.trace.BugSenseHandler;
import com.flurry.android.FlurryAgent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VkErrorHandler {

	/**
	 * True when the error key is present and not JSON null; the response itself must not be null.
	 */
	public static boolean isError(JSONObject jsonObject) {
		return !jsonObject.isNull("error");
	}

	/**
	 * Returns -1 when there is no error object or error_code cannot be read as an int.
	 */
	public static int getErrorCode(JSONObject jsonObject) {
		try {
			JSONObject erroJsonObject = jsonObject.getJSONObject("error");
			return erroJsonObject.getInt("error_code");
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static void handleVkErrorMessage(ICommonTaskDelegate delegate, JSONObject jsonObject) {
		// Context is read before the try block so the catch branch can still show its dialog.
		final Context context = delegate.getContext();
		try {
			JSONObject error = jsonObject.getJSONObject("error");
			final String errDesc = error.getString("error_msg");
			final Integer errCode = error.getInt("error_code");
			// Codes handled in this chain return at once, so they are neither reported nor shown
			// in the dialog.
			if (errCode == 100) {
				Toast.makeText(context,context.getString(R.string.error_album_name), Toast.LENGTH_SHORT).show();
				return;
			} else if (errCode == 230) {
				Toast.makeText(context,context.getString(R.string.liked), Toast.LENGTH_SHORT).show();
				return;
			} else if (errCode == 10) {
				Toast.makeText(context,"vk.com return error, please try later.", Toast.LENGTH_SHORT).show();
				return;
			} else if (errCode == 7) {
				Toast.makeText(context,context.getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
				return;
			} else if (errCode == 5) {
				asyncExit(delegate);
				return;
			}
			// Unhandled codes are reported before the dialog appears. The dialog text has the form
			// "[code]:message", for example "[42]:x" for code 42 and message x.
			FlurryAgent.onError(String.valueOf(errCode), errDesc, VkErrorHandler.class.getSimpleName());
			BugSenseHandler.sendExceptionMessage("vk_error", "VkErrorHandler", new VkExeption(error.toString()));
			DialogBuilder.simple(
					context,
                    context.getString(R.string.error_vk),
					"[" + errCode + "]:" + errDesc, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (context instanceof Activity) {
							}
						}
					});
		} catch (Exception e) {
			// Any failure, such as a missing error_msg, falls back to a generic dialog. Closing
			// that dialog finishes the screen when the context is an Activity.
			if (context != null) {
                DialogBuilder.simple(context,"Uknow Error", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    }
				});
			}
		}
	}

	/**
	 * Clear all data, and show StartActivity
	 */
	public static void asyncExit(final ICommonTaskDelegate delegate) {
		// doInBackground clears the OAuth session, preferences and cached data for six model types
		// off the main thread. onPostExecute then runs on the main thread, reads the context again
		// and skips navigation if it is null. NEW_TASK allows starting StartActivity from a
		// context that is not an Activity.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				Context context = delegate.getContext();
				VkOAuthHelper.exit();
				PreferenceHelper.clear();
				ModelCacheManager.get(context)
						.clearData(
								UserItem.MODEL_CREATOR,
								ContactUserItem.MODEL_CREATOR,
								Dialog.MODEL_CREATOR,
								NotifyMessage.MODEL_CREATOR,
								Message.MODEL_CREATOR,
								PhotoAlbum.MODEL_CREATOR);
				// The timeline is cleared in place, so any code still holding that list sees it
				// empty.
				VkClient.getInstance().setListSyncedPhotos(null);
				List<PhotoItem> timeline = VkClient.getInstance().getTimeline();
				if (timeline != null) {
					timeline.clear();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				Context context = delegate.getContext();
				if (context != null) {
					Intent intent = new Intent(context, StartActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(intent);
					if (context instanceof Activity) {
						((Activity) context).finish();
					}
				}
			}
			
		}.execute();
	}
}
