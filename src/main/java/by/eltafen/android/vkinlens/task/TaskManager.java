/*
 * Lazily created singleton that loads a photo's latest comments at most once per photo id and
 * remembers the load state. loadComments records the id as loading and hands the delegate a task
 * creator. That task calls a signed VK execute script, turns the comment count, comments and
 * authors into an HTML snippet on the PhotoItem, marks the id finished and refreshes the adapter.
 * needToRefresh and clear drop this state, so the next loadComments call sends a new request.
 */
package by.eltafen.android.vkinlens.task;

import android.text.Html;
import android.text.Spanned;

import by.eltafen.android.common.adapter.AbstractAdapter;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.json.JSONConverterUtil;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.http.task.CommonAsynkTask;
import by.eltafen.android.common.http.task.JsonObjectHttpAsynkTask;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vkinlens.MainActivity;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.vk.VkOAuthHelper;
import by.eltafen.android.vkinlens.vk.bo.Comment;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;
import by.eltafen.android.vkinlens.vk.error.VkErrorHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskManager {

    private static TaskManager instance;
    
	private TaskManager() {
        //instantiation is not allowed
    }

    /**
     * Keyed by photo id: true means a request is in flight, false means it finished, and a missing
     * key means the id was never requested or was reset.
     */
    private HashMap<Long, Boolean> storage = new HashMap<Long, Boolean>();
    
    public static TaskManager getInstance() {
        if (instance == null){
            instance = new TaskManager();
        }
        return instance;
    }
	
    /**
     * Returns true when a request has just been started or is still running, and false once an
     * earlier load finished. Repeated calls during loading start no second request.
     */
    public boolean loadComments(final AbstractAdapter adapter, final ICommonTaskDelegate delegate, final PhotoItem photoItem) {
    	boolean isLoading = true;
    	if(!storage.containsKey(photoItem.getPid())) {
			storage.put(photoItem.getPid(), true);
			delegate.executeTask(new AbstractTaskCreator() {
				
				@Override
				public CommonAsynkTask create() {
					String scriptCode;
					try {
						// Three comments are requested by default, or 20 when the delegate is a
						// MainActivity whose isLarge returns true.
						String commentCount = "3";
						if(delegate instanceof MainActivity) {
							if(((MainActivity)delegate).isLarge()) {
								commentCount = "20";
							}
						}
						// Photo id, owner id, "desc", the count and "0" fill the script string
						// resource, which is then URL-encoded; an encoding failure leaves the code
						// empty.
						scriptCode = URLEncoder.encode(delegate.getContext().getString(R.string.script_comments, String.valueOf(photoItem.getPid()), String.valueOf(photoItem.getOwnerId()), "desc", commentCount, "0"), "utf-8");
					} catch (UnsupportedEncodingException e) {
						scriptCode = "";
					}
					String url = String.format("https://api.vkontakte.ru/method/execute?code=%1$s", scriptCode);
					String signedUrl = VkOAuthHelper.sign(url);
					
					return new JsonObjectHttpAsynkTask(signedUrl, false, true, delegate) {
						
						private boolean isCommentsClosed;
						private int commentsCount;
						private Spanned shortComments;
						

						@Override
						public void success(JSONObject jsonObject) {
							try {
								if(VkErrorHandler.isError(jsonObject)) {
									JSONObject errorObject = jsonObject.getJSONObject("error");
									Integer errorCode = errorObject.getInt("error_code");
									// Error code 13 marks comments as closed; other errors leave
									// the default values.
									if(errorCode == 13) {
										isCommentsClosed = true;
									}
								} else {
									Log.d("Comments", jsonObject.toString());
									JSONObject response = jsonObject.getJSONObject("response");
									if(response != null) {
										JSONArray comments = response.getJSONArray("comments");
										
										//first element of comments is number of comments
										commentsCount = comments.getInt(0);
										// Conversion starts at index 1 to skip the leading count.
										List<Comment> commentsList = JSONConverterUtil.convertArrayToList(1, comments, Comment.MODEL_CREATOR);
										JSONArray users = response.getJSONArray("users");
										List<UserItem> usersList = JSONConverterUtil.convertArrayToList(users, UserItem.MODEL_CREATOR);
										StringBuffer buffer = new StringBuffer();

										// Walks the list backwards, so the snippet shows comments
										// in reverse of the response order. A line break follows
										// every kept comment except the one at index 0.
										for(int i = commentsList.size() - 1; i > -1; i--) {
											
											Comment comment = commentsList.get(i);
											
											UserItem user = null;
											for (UserItem userItem : usersList) {
												if(userItem.getUid().equals(comment.getFromId())) {
													user = userItem;
													break;
												}
											}
											// Comments whose author is missing from the users
											// array are dropped.
											if(user != null) {
												String commentMessage = comment.getMessage();
												// Mention markup such as "[id42|Ann]" becomes "Ann"
												// in bold link color.
												String formatedMessage = commentMessage.replaceAll("\\[id[\\d-\\.]+\\|([^<\\]]*)\\]", "<b><font color=\"#3f688b\">$1</font></b>");
												String format = "<b><font color=\"#3f688b\">" + user.getFirstName() + "&nbsp;" + user.getLastName() + "</font></b>" +
												":<font color=\"#000000\">&nbsp;" + formatedMessage + "</font>";
												buffer.append(format);
												if(i != 0)
													buffer.append("<br/>");
											}
											// The snippet is rebuilt after each comment, so it
											// holds everything added so far; with no comments it
											// stays null.
											shortComments = Html.fromHtml(buffer.toString());
											// Visibility is only ever switched on here, never back
											// off.
											if(!isCommentsClosed && commentsCount != 0) {
												photoItem.setCommentsVisible(true);
											}
										}
									}
								}
							} catch (JSONException e) {
							}
							// This runs after success and after a swallowed JSONException alike,
							// so the id is marked finished and is not fetched again until
							// needToRefresh or clear.
							storage.put(photoItem.getPid(), false);
							photoItem.setCommentsClosed(isCommentsClosed);
							photoItem.setCommentCount(commentsCount);
							photoItem.setShortComments(shortComments);
							adapter.notifyDataSetChanged();
						}
					};
				}
			});
		} else {
			isLoading = storage.get(photoItem.getPid()); //True - the buffer is loading, false - buffer's filled
		}
    	
    	return isLoading;
    }
    
    /**
     * Removing the id makes the next loadComments call send a new request.
     */
    public void needToRefresh(PhotoItem photoItem) {
    	storage.remove(photoItem.getPid());
    }
    
    public void clear() {
    	storage.clear();
    }
}
