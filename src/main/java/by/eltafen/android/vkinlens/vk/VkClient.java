/*
 * Wraps the VK HTTP API for the app's screens. Most public methods fill in a method URL, sign it
 * with VkOAuthHelper, and hand a task creator to an ICommonTaskDelegate or XActivity, whose task
 * parses the reply and passes models to an ISuccess callback. Feed-style methods send scripts from
 * string resources through vkExecute, then attach owners and readable dates to the returned
 * PhotoItems. The single shared instance keeps state across calls: the timeline, popular and
 * synced-photo lists, the newsfeed date window, the friend id list and the current user id.
 * newsGet depends on getFriendsIds and then getCurrentUserId finishing first; movePhoto and toWall
 * instead block on HttpClient and return raw JSON.
 */
package by.eltafen.android.vkinlens.vk;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;

import by.eltafen.android.vkinlens.XActivity;
import by.eltafen.android.common.http.HttpClient;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.exception.InternetConnectionException;
import by.eltafen.android.common.http.exception.InvalidStatusException;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.http.json.JSONConverterUtil;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.http.task.CommonAsynkTask;
import by.eltafen.android.common.http.task.JsonObjectHttpAsynkTask;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.VkLoginActivity;
import by.eltafen.android.vkinlens.task.TaskManager;
import by.eltafen.android.vkinlens.utils.HumanTimeUtil;
import by.eltafen.android.vkinlens.vk.bo.Attachment;
import by.eltafen.android.vkinlens.vk.bo.Comment;
import by.eltafen.android.vkinlens.vk.bo.NewsItem;
import by.eltafen.android.vkinlens.vk.bo.NewsResponse;
import by.eltafen.android.vkinlens.vk.bo.PhotoAlbum;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;
import by.eltafen.android.vkinlens.vk.bo.VkVideo;
import by.eltafen.android.vkinlens.vk.error.VkErrorHandler;
import by.eltafen.android.vkinlens.vk.task.VkListTask;
import by.eltafen.android.vkinlens.vk.task.VkModelTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached only through getInstance because the constructor is private. Every screen therefore
 * reads and writes the same cached lists and ids held in the fields below.
 */
public class VkClient {
    /**
     * Positional placeholders are aid, title, privacy and comment_privacy, in that order.
     * editAlbum fills them, with the title already URL-encoded.
     */
    public static final String EDIT_ALBUM = "https://api.vkontakte.ru/method/photos.editAlbum?aid=%1$s&title=%2$s&privacy=%3$s&comment_privacy=%4$s";

    private static final String TAG = VkClient.class.getSimpleName();
    /**
     * Placeholders are pid, owner_id, sort, count and offset. getComments always passes "asc" as
     * the sort.
     */
    public static final String PHOTOS_GET_COMMENTS = "https://api.vkontakte.ru/method/photos.getComments?pid=%1$s&owner_id=%2$s&sort=%3$s&count=%4$s&offset=%5$s";
    /**
     * The message is inserted as given, so it must be URL-encoded first; createPhotoComment does
     * this before formatting.
     */
    private static final String PHOTOS_CREATE_COMMENT = "https://api.vkontakte.ru/method/photos.createComment?pid=%1$s&message=%2$s&owner_id=%3$s";

    /**
     * Mixes %s and %d: the album id in the second slot must be a whole-number type, or
     * String.format throws IllegalFormatConversionException.
     */
    private static final String PHOTOS_GET = "https://api.vkontakte.ru/method/photos.get?uid=%s&aid=%d&extended=1";

    /**
     * Carries no query parameters, so getPhotosAlbums hands it to VkListTask unchanged.
     */
    private static final String PHOTOS_GET_ALBUMS = "https://api.vkontakte.ru/method/photos.getAlbums";

    /**
     * The album id is the only parameter; deletePhotoAlbum fills it from PhotoAlbum.getAid.
     */
    private static final String PHOTOS_DELETE_ALBUM = "https://api.vkontakte.ru/method/photos.deleteAlbum?aid=%1$s";

    /**
     * Needs both the photo id and the owner id; deletePhoto fills both with toString, so neither
     * may be null.
     */
    private static final String PHOTOS_DELETE_PHOTO = "https://api.vkontakte.ru/method/photos.delete?pid=%1$s&oid=%2$s";

    /**
     * Used by movePhoto when no owner id is given; the variant below adds oid as a third argument.
     */
    private static final String PHOTOS_MOVE_TO_ALBUM = "https://api.vkontakte.ru/method/photos.move?pid=%1$s&target_aid=%2$s";

    private static final String PHOTOS_MOVE_TO_ALBUM_OID = "https://api.vkontakte.ru/method/photos.move?pid=%1$s&target_aid=%2$s&oid=%3$s";

    /**
     * The attachments value is built by toWall(Long, Long) as "photo" + owner id + "_" + photo id.
     */
    private static final String PHOTOS_TO_WALL = "https://api.vkontakte.ru/method/wall.post?attachments=%1$s";

    /**
     * toWall(String, String) fills the message slot with an empty string when there is no text,
     * and with the StringUtil-encoded text otherwise.
     */
    public static final String WALL_POST = "https://api.vkontakte.ru/method/wall.post?attachments=%1$s&message=%2$s";

    /**
     * Only the title is a parameter; both privacy values are fixed in the URL itself.
     */
    private static final String PHOTOS_CREATE_ALBUM = "https://api.vkontakte.ru/method/photos.createAlbum?title=%1$s&privacy=3&comment_privacy=3";

    /**
     * Takes the target album id; getUploadServer formats it and reads "upload_url" from the
     * response.
     */
    public static final String PHOTOS_GET_UPLOAD_SERVER = "https://api.vkontakte.ru/method/photos.getUploadServer?aid=%1$s";

    private static final String FRIENDS_GET = "https://api.vkontakte.ru/method/friends.get";

    /**
     * source_ids is built from %7$s (the current user id) followed by %4$s (the friend ids).
     * newsGet passes its startDate, which is now, into end_time (%5$s), and its endDate, which is
     * a year earlier, into start_time (%6$s). The feed window therefore runs from a year ago up to
     * now.
     */
    private static final String NEWSFEED_GET = "https://api.vkontakte.ru/method/newsfeed.get?filters=%1$s&count=%2$s&offset=%3$s&source_ids=%7$s,%4$s&end_time=%5$s&start_time=%6$s";
    /**
     * end_time (%4$s) receives newsSearch's startDate (now), and start_time (%5$s) receives its
     * endDate, seven days earlier.
     */
    private static final String NEWSFEED_SEARCH = "https://api.vkontakte.ru/method/newsfeed.search?q=%1$s&count=%2$s&offset=%3$s&extended=1&end_time=%4$s&start_time=%5$s";
    /**
     * Placeholders are q, count, offset, hd and sort. videoSearch passes all but q through
     * String.valueOf.
     */
    private static final String VIDEO_SEARCH = "https://api.vkontakte.ru/method/video.search?q=%1$s&count=%2$s&offset=%3$s&hd=%4$s&sort=%5$s";

    public static final String PHOTOS_GET_WALL_UPLOAD_SERVER = "https://api.vkontakte.ru/method/photos.getWallUploadServer";

    public static final String PHOTOS_WALL_SAVE = "https://api.vkontakte.ru/method/photos.saveWallPhoto";

    public static final String PHOTOS_SAVE = "https://api.vkontakte.ru/method/photos.save";

    /**
     * getComments formats this once per comment author and reads the first element of the
     * "response" array as a UserItem.
     */
    public static final String USER_GET = "https://api.vkontakte.ru/method/users.get?uids=%1$s";

    /**
     * getCurrentUserId reads "response.user_id" from this call when no uid is stored in
     * VkOAuthHelper.
     */
    private static final String USER_INFO = "https://api.vkontakte.ru/method/getUserInfo";

    /**
     * The type string is passed through unchanged from like, and the reply's "response.likes"
     * count is what reaches the callback.
     */
    public static final String LIKES_ADD = "https://api.vkontakte.ru/method/likes.add?owner_id=%1$s&type=%2$s&item_id=%3$s";

    /**
     * newsSearch treats a "response" value of 1 as liked and any other integer as not liked.
     */
    public static final String LIKES_IS_LIKED = "https://api.vkontakte.ru/method/likes.isLiked?type=photo&item_id=%1$s&owner_id=%2$s";

    public static final String LIKES_GET_LIST = "https://api.vkontakte.ru/method/likes.getList?type=photo&item_id=%1$s&owner_id=%2$s&count=1";

    private static final String VIDEO_GET = "https://api.vkontakte.ru/method/video.get?videos=%1$s_%2$s";

    /**
     * The script text must be URL-encoded before it is placed into the code parameter; vkExecute
     * does this.
     */
    public static final String EXECUTE = "https://api.vkontakte.ru/method/execute?code=%1$s";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static VkClient instance;

    /**
     * Set by getSyncPhotosForAlbum to a copy of the merged list taken before grouping, so it still
     * holds the items that grouping later removes from the returned list. setListSyncedPhotos can
     * replace it from outside.
     */
    private List<PhotoItem> listSyncedPhotos;

    /**
     * Written by both executePopular and newsSearch, so it holds the result of whichever of the
     * two finished last.
     */
    private List<PhotoItem> popular;

    /**
     * Accumulates every page loaded by executeTimeline. It is cleared only when isRefresh is true,
     * and a photo is skipped when an equal PhotoItem is already present.
     */
    private List<PhotoItem> timeline = new ArrayList<>();

    /**
     * Encodes the query as UTF-8 and builds the search URL; VkListTask then parses the reply into
     * VkVideo models using VkVideo.MODEL_CREATOR. A null count, offset, hd or sort is written into
     * the URL as the text "null" by String.valueOf.
     */
    public void videoSearch(XActivity activity, Boolean showLoading, String qS, Integer count, Integer offset, Integer hd, Integer sort, ISuccess<List<VkVideo>> success) {
         String q = "";
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below does not
            // fire in practice; if it did, q would stay empty.
            q = URLEncoder.encode(qS, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "encodding", e);
        }
        final String url = String.format(VIDEO_SEARCH,
                q, String.valueOf(count), String.valueOf(offset), String.valueOf(hd), String.valueOf(sort));
        // The creator defers building the task until the activity calls create, so the URL is
        // captured here but the request only starts when the task runs.
        activity.executeTask(new AbstractTaskCreator() {
            @Override
            public CommonAsynkTask create() {
                return new VkListTask<VkVideo>(url, success, activity, showLoading) {
                    @Override
                    public BaseModel.ICreator<VkVideo> getModelCreator() {
                        return VkVideo.MODEL_CREATOR;
                    }
                };
            }
        });
    }

    /**
     * Convenience overload that always asks the task to check the internet connection first.
     */
    public void vkExecute(ICommonTaskDelegate activity, Boolean showLoading, String codeS, ISuccess<JSONObject> success) {
        vkExecute(activity, showLoading, true, codeS, success);
    }

    /**
     * Sends a server-side script through the execute method and hands back the whole reply object.
     * It gives the caller's callback only replies that VkErrorHandler does not flag as errors, so
     * every caller's callback below can assume the object passed the error check.
     */
    public void vkExecute(final ICommonTaskDelegate activity, final Boolean showLoading, final Boolean checkInternet, String codeS, final ISuccess<JSONObject> success){
        String code = "";
        try {
            code = URLEncoder.encode(codeS, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "encodding", e);
        }
        // The %1$s slot receives the encoded script, so each character that has meaning in a query
        // string arrives escaped.
        final String url = String.format(EXECUTE, code);
        activity.executeTask(new AbstractTaskCreator() {
            @Override
            public CommonAsynkTask create() {
                // Signing happens inside create, so the signature is computed when the delegate
                // builds the task, not when vkExecute is called.
                String resultUrl = VkOAuthHelper.sign(url);
                return new JsonObjectHttpAsynkTask(resultUrl, showLoading, checkInternet,  activity) {

                    @Override
                    public void success(JSONObject jsonObject) {
                        // On an API error the handler receives the raw object and the caller's
                        // success callback is never invoked.
                        if (VkErrorHandler.isError(jsonObject)) {
                            VkErrorHandler.handleVkErrorMessage(activity, jsonObject);
                        } else {
                            String jsonString = jsonObject.toString();
                            Log.d(TAG, jsonString);
                            success.success(jsonObject);
                        }
                    }

                };
            }
        });
    }

    /**
     * Newer bound of the feed window, in Unix seconds, shared by executeTimeline and newsGet. It
     * stays fixed while paging, so later offsets ask about the same period, until needToRefresh or
     * an isRefresh call resets it.
     */
    private Long startDate;

    /**
     * Older bound of the same shared window. executeTimeline sets it two years back and newsGet
     * one year back, so whichever runs first while the fields are null decides the window the
     * other one reuses.
     */
    private Long endDate;

    /**
     * Clearing both bounds makes the next executeTimeline or newsGet call recompute the window
     * from the current time.
     */
    public void needToRefresh() {
        startDate = null;
        endDate = null;
    }

    private List<PhotoItem> userTimeline = new ArrayList<>();

    /**
     * Returns the live list itself, so callers see later pages appended and refresh clears in
     * place.
     */
    public List<PhotoItem> getTimeline() {
        return timeline;
    }

    public List<PhotoItem> getUserTimeline() {
        return userTimeline;
    }

    /**
     * Runs the timeline script for one page, merges the new photos into the shared timeline, and
     * passes the page to the callback. The window is computed only when missing or on refresh. For
     * example, on the first call startDate is now in seconds and endDate is the same moment minus
     * two calendar years, and both are then kept for later pages.
     */
    public void executeTimeline(final ICommonTaskDelegate activity, final Boolean showLoading, String filters,
                                final Integer count, final Integer offset, final boolean isRefresh, final ISuccess<List<PhotoItem>> success) {
        if (startDate == null || endDate == null || isRefresh){
            // Divides by 1000 because the API works in Unix seconds while currentTimeMillis gives
            // milliseconds.
            startDate = System.currentTimeMillis() / 1000;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Calendar.add rolls back by calendar years, so leap days are handled by Calendar
            // rather than by a fixed count of seconds.
            calendar.add(Calendar.YEAR, -2);
            endDate = calendar.getTimeInMillis() / 1000;
            Log.xd(this, endDate );
        }

        // getString formats the script resource, so the placeholders in script_execute_timeline
        // must take these five arguments in this order. trim removes surrounding whitespace before
        // vkExecute encodes the text.
        String script = activity.getContext().getString(R.string.script_execute_timeline, count, offset, startDate, endDate, -1);
        String trim = script.trim();
        vkExecute(activity, showLoading, trim, new ISuccess<JSONObject>() {

            @Override
            public void success(JSONObject object) {
                JSONObject response = null;
                try {
                    // A reply without a "response" object is reported to the caller as null, so
                    // callers must handle a null list.
                    response = object.getJSONObject("response");
                } catch (Exception e) {
                    try {
                        success.success(null);
                    } catch (Exception e1) {
                        Log.e(TAG, e1);
                    }
                    return;
                }

                try {
                    // A null conversion result is replaced with an empty list, so the loops below
                    // run zero times instead of failing.
                    List<PhotoItem> newPhotos = JSONConverterUtil.convertArrayToList(response.getJSONArray("photos"), PhotoItem.MODEL_CREATOR);
                    if (newPhotos == null) {
                        newPhotos = new ArrayList<PhotoItem>();
                    }

                    List<UserItem> users = JSONConverterUtil.convertArrayToList(response.getJSONArray("users"), UserItem.MODEL_CREATOR);
                    // On refresh both the accumulated timeline and TaskManager's tasks are cleared
                    // before this page is added, so the page replaces earlier content instead of
                    // extending it.
                    if (isRefresh) {
                        VkClient.this.timeline.clear();
                        TaskManager.getInstance().clear();
                    }

                    for (PhotoItem photoItem : newPhotos) {
                        // getCreated is in seconds and Date wants milliseconds, so a value of
                        // 1,500,000,000 becomes 1,500,000,000,000; the long literal keeps the
                        // product in long range.
                        photoItem.setCreatedAsString(HumanTimeUtil.humanFriendlyDate(new Date(photoItem.getCreated() * 1000L)));
                        Long ownerId = photoItem.getOwnerId();
                        // Linear search over the returned users: the first user whose uid equals
                        // the photo owner is attached, and a photo with no match keeps no user.
                        for (UserItem userItem : users) {
                            if ( ownerId.equals(userItem.getUid())  ) {
                                photoItem.setUser(userItem);
                                break;
                            }
                        }
                        // contains relies on PhotoItem.equals. An equal photo already in the
                        // timeline is not added twice, though it still appears in the page passed
                        // to the callback.
                        if (!VkClient.this.timeline.contains(photoItem)) {
                            VkClient.this.timeline.add(photoItem);
                        }
                    }

                    // The callback receives only this page, not the accumulated timeline;
                    // getTimeline gives the merged list.
                    success.success(newPhotos);
                } catch (Exception e) {
                    Log.e(TAG, e);
                }
            }

        });
    }

    /**
     * Runs the wall script for one user and returns its photos in reverse of the received order.
     * The given user is attached only to photos that the user owns.
     */
    public void executeWall(final ICommonTaskDelegate activity, final UserItem user, Boolean showLoading, final boolean isRefresh, final ISuccess<List<PhotoItem>> success){
        // The uid is converted to a string before formatting, so the resource placeholder receives
        // text even if it is numeric.
        String script = activity.getContext().getString(R.string.script_execute_wall, String.valueOf(user.getUid()));
        String trim = script.trim();
        vkExecute(activity, showLoading, trim, new ISuccess<JSONObject>() {

            @Override
            public void success(JSONObject object) {
                JSONObject response = null;
                try {
                    response = object.getJSONObject("response");
                } catch (Exception e) {
                    try {
                        success.success(null);
                    } catch (Exception e1) {
                        Log.e(TAG, e1);
                    }
                    return;
                }

                try {
                    List<PhotoItem> newPhotos = JSONConverterUtil.convertArrayToList(response.getJSONArray("photos"), PhotoItem.MODEL_CREATOR);
                    // Inserting each photo at index 0 turns a received [a, b, c] into [c, b, a].
                    List<PhotoItem> result = new ArrayList<>();
                    if (newPhotos == null) {
                        newPhotos = new ArrayList<>();
                    }
                    for (PhotoItem photoItem : newPhotos) {
                        photoItem.setCreatedAsString(HumanTimeUtil.humanFriendlyDate(new Date(photoItem.getCreated() * 1000L)));
                        Long ownerId = photoItem.getOwnerId();
                        // reverse the order of the received photos
                        result.add(0, photoItem);
                        // Photos owned by someone else keep whatever user the parser gave them;
                        // only the requested user's own photos are linked to the passed UserItem.
                        if ( ownerId.equals(user.getUid()) ) {
                            photoItem.setUser(user);
                        }
                    }

                    success.success(result);
                } catch (Exception e) {
                    Log.e(TAG, e);
                }
            }

        });
    }

    /**
     * Runs the all-photos script for one user with paging, and attaches that user to the photos
     * the user owns. The list is returned in received order and is not stored in any field.
     */
    public void executeAll(final ICommonTaskDelegate activity, final UserItem user, Boolean showLoading, final Integer count, final Integer offset, final boolean isRefresh, final ISuccess<List<PhotoItem>> success) {
        // All three script arguments are passed as strings, so the resource placeholders take text
        // values.
        String script = activity.getContext().getString(R.string.script_execute_all, String.valueOf(user.getUid()), String.valueOf(count), String.valueOf(offset));
        String trim = script.trim();
        vkExecute(activity, showLoading, trim, new ISuccess<JSONObject>() {

            @Override
            public void success(JSONObject object) {
                JSONObject response = null;
                try {
                    response = object.getJSONObject("response");
                } catch (Exception e) {
                    try {
                        success.success(null);
                    } catch (Exception e1) {
                        Log.e(TAG, e1);
                    }
                    return;
                }

                try {
                    // Uses the converter overload with a leading 1, as newsSearch does for its
                    // arrays.
                    List<PhotoItem> newPhotos = JSONConverterUtil.convertArrayToList(1, response.getJSONArray("photos"), PhotoItem.MODEL_CREATOR);
                    if (newPhotos == null) {
                        newPhotos = new ArrayList<PhotoItem>();
                    }

                    for (PhotoItem photoItem : newPhotos) {
                        photoItem.setCreatedAsString(HumanTimeUtil.humanFriendlyDate(new Date(photoItem.getCreated() * 1000l)));
                        Long ownerId = photoItem.getOwnerId();
                        if ( ownerId.equals(user.getUid()) ) {
                            photoItem.setUser(user);
                        }
                    }

                    success.success(newPhotos);
                } catch (Exception e) {
                    Log.e(TAG, e);
                }
            }

        });
    }

    /**
     * Loads albums through a script and attaches preview image URLs to each album. When item is
     * null, currentId stays the script expression "API.getUserInfo().user_id", which is inserted
     * into the script text so the server resolves the signed-in user itself.
     */
    public void executeAlbums(final ICommonTaskDelegate activity, final UserItem item, Boolean showLoading, boolean isCheckInternet, final ISuccess<List<PhotoAlbum>> success){
        String currentId = "API.getUserInfo().user_id";
        if (item != null) {
            currentId = String.valueOf(item.getUid());
        }
        // The id is chosen before this check, but a missing activity or context ends the call
        // silently; the callback is never invoked.
        if (activity == null || activity.getContext() == null) return;
        String script = activity.getContext().getString(R.string.script_execute_albums, currentId);
        String trim = script.trim();
        // Unlike the other script calls, this passes the caller's choice of checking internet
        // access through to the task.
        vkExecute(activity, showLoading, isCheckInternet, trim, new ISuccess<JSONObject>() {

            @Override
            public void success(JSONObject object) {
                JSONObject response = null;
                try {
                    response = object.getJSONObject("response");
                } catch (Exception e) {
                    try {
                        success.success(null);
                    } catch (Exception e1) {
                        Log.e(TAG, e1);
                    }
                    return;
                }

                try {
                    List<PhotoAlbum> newAlbums = JSONConverterUtil.convertArrayToList(response.getJSONArray("albums"), PhotoAlbum.MODEL_CREATOR);
                    if (newAlbums == null) {
                        newAlbums = new ArrayList<PhotoAlbum>();
                    }

                    // getString throws when "prev" is absent, and that exception is caught below,
                    // so the callback is not called.
                    String prevString = response.getString("prev");

                    // "prev" lists album ids, each followed by the preview urls of that album, separated by "!!!"
                    String[] split = prevString.split("!!!");
                    boolean wasFound = false;
                    PhotoAlbum tempItem = null;

                    for (String prevUrl: split) {
                        // split can yield an empty first piece when the text starts with the
                        // separator, and such pieces are skipped.
                        if (StringUtil.isEmpty(prevUrl)) continue;
                        if (!prevUrl.startsWith("http://")) {
                            tempItem = null;
                            for (PhotoAlbum album : newAlbums) {
                                // Albums are matched by the string form of getAid, so every album
                                // in the list needs a non-null aid.
                                if (album.getAid().toString().equals(prevUrl)) {
                                    wasFound = true;
                                    tempItem = album;
                                    break;
                                }
                            }
                        } else if (tempItem != null) {
                            tempItem.addPrevUrl(prevUrl);
                        }
                        wasFound = false;
                    }


                    success.success(newAlbums);
                } catch (Exception e) {
                    Log.e(TAG, e);
                }
            }

        });
    }

    /**
     * Loads one page of a user's wall photos through a script, sorts them, and returns them
     * without touching the shared timeline. A null userItem makes the script resolve the signed-in
     * user, just as in executeAlbums.
     */
    public void executeTimelineUser(final ICommonTaskDelegate activity, Boolean showLoading, final Integer count, final Integer offset, final boolean isRefresh, final UserItem userItem, final ISuccess<List<PhotoItem>> success){
        String currentId = "API.getUserInfo().user_id";
        if (userItem != null) {
            currentId = String.valueOf(userItem.getUid());
        }
        String script = activity.getContext().getString(R.string.script_execute_user_wall, count, offset, currentId);
        String trim = script.trim();
        vkExecute(activity, showLoading, trim, new ISuccess<JSONObject>() {

            @Override
            public void success(JSONObject object) {
                JSONObject response = null;
                try {
                    response = object.getJSONObject("response");
                } catch (Exception e) {
                    try {
                        success.success(null);
                    } catch (Exception e1) {
                        Log.e(TAG, e1);
                    }
                    return;
                }

                try {
                    List<PhotoItem> newPhotos = JSONConverterUtil.convertArrayToList(response.getJSONArray("photos"), PhotoItem.MODEL_CREATOR);
                    if (newPhotos == null) {
                        newPhotos = new ArrayList<PhotoItem>();
                    }

                    for (PhotoItem photoItem : newPhotos) {
                        photoItem.setCreatedAsString(HumanTimeUtil.humanFriendlyDate(new Date(photoItem.getCreated() * 1000l)));
                        Long ownerId = photoItem.getOwnerId();
                        // The null check is needed because userItem may be absent when the server
                        // resolved the user; such photos get no user attached.
                        if ( userItem != null && ownerId.equals(userItem.getUid()) ) {
                            photoItem.setUser(userItem);
                        }
                    }
                    // Sorts with PhotoItem's own compareTo, so the final order is whatever that
                    // natural ordering defines.
                    Collections.sort(newPhotos);

                    success.success(newPhotos);
                } catch (Exception e) {
                    Log.e(TAG, e);
                }
            }

        });
    }

    /**
     * Fetches one album's photos by owner and album id, and VkListTask turns the reply into
     * PhotoItems through PhotoItem.MODEL_CREATOR.
     */
    public void getPhotosForAlbum(final PhotoAlbum album, final ICommonTaskDelegate delegate, Boolean showLoading, final ISuccess<List<PhotoItem>> success) {
        delegate.executeTask(new AbstractTaskCreator() {
            @Override
            public CommonAsynkTask create() {
                return new VkListTask<PhotoItem>(String.format(PHOTOS_GET, album.getOwnerId(), album.getAid()), success,  delegate, true) {
                    @Override
                    public BaseModel.ICreator<PhotoItem> getModelCreator() {
                        return PhotoItem.MODEL_CREATOR;
                    }
                };
            }
        });
    }

    public List<PhotoItem> getListSyncedPhotos() {
        return listSyncedPhotos;
    }

    public void setListSyncedPhotos(List<PhotoItem> listSyncedPhotos) {
        this.listSyncedPhotos = listSyncedPhotos;
    }

    /**
     * Fetches an album's photos and merges them with camera images on the device. Album photos
     * whose text equals a local file name take on that file's date, path and URI, and unmatched
     * local files become local-only items. The merged list is sorted newest local date first,
     * copied into listSyncedPhotos, then grouped by day before VkListTask passes it on.
     */
    public void getSyncPhotosForAlbum(final PhotoAlbum album, final ICommonTaskDelegate delegate, final Boolean showLoading,  final ISuccess<List<PhotoItem>> success) {
        delegate.executeTask(new AbstractTaskCreator() {
            @Override
            public CommonAsynkTask create() {
                return new VkListTask<PhotoItem>(String.format(PHOTOS_GET, album.getOwnerId(), album.getAid()), success,  delegate, showLoading) {
                    @Override
                    public List<PhotoItem> convertResultList(List<PhotoItem> resultList) {
                        Context context = delegate.getContext();
                        // Without a context the MediaStore cannot be queried, so null is returned
                        // and the base conversion is skipped.
                        if (context == null) return null;
                        ContentResolver cr = context.getContentResolver();

                        // Column order matters: index 0 is the row id, 1 is the date taken, and
                        // the last index is the file path, read below through projection.length -
                        // 1.
                        String[] projection = new String[] {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.DATA };
                        // No selection is given, so every image on external storage is read,
                        // newest date taken first.
                        Cursor cursor = MediaStore.Images.Media.query(cr,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection, null,
                                null, MediaStore.Images.ImageColumns.DATE_TAKEN + " desc");

                        // This local list shadows the field of the same name; the field is
                        // assigned separately after sorting.
                        List<PhotoItem> listSyncedPhotos = new ArrayList<>();

                        if(cursor!=null) {
                                while (cursor.moveToNext()) {
                                    String data = cursor.getString(projection.length - 1);
                                    // Builds the content URI from the row id; for example, id 42
                                    // gives EXTERNAL_CONTENT_URI followed by "/42".
                                    Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getLong(0)) );
                                    Long dateTaken = cursor.getLong(1);
                                    // A row counts only when its file path contains the public
                                    // DCIM directory path.
                                    String path = Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_DCIM).getPath();
                                    // only camera pictures stored under DCIM are synced
                                    boolean isOurPic = imageUri != null && data != null &&
                                            data.contains(path) && dateTaken != null ;
                                    if (isOurPic){
                                        if (resultList != null) {
                                            // The last path segment is the file name, so a path
                                            // ending in DCIM/Camera/IMG_1.jpg gives IMG_1.jpg. An
                                            // album photo is linked to a local file only when its
                                            // text equals that name.
                                            String text = Uri.parse(data).getLastPathSegment();
                                            boolean isFound = false;
                                            for (PhotoItem item: resultList) {
                                                // The first album photo with a matching text takes
                                                // the local details; any later photo with the same
                                                // text is left untouched.
                                                if (text.equals(item.getText())) {
                                                    item.setLocalDate(dateTaken);
                                                    item.setLocalPath(data);
                                                    item.setLocalUri(imageUri);

                                                    isFound = true;
                                                    break;
                                                }
                                            }
                                            if (!isFound) {
                                                PhotoItem photoItem = new PhotoItem();
                                                photoItem.setLocalDate(dateTaken);
                                                photoItem.setLocalPath(data);
                                                photoItem.setLocalUri(imageUri);
                                                listSyncedPhotos.add(photoItem);
                                            }
                                        } else {
                                            PhotoItem photoItem = new PhotoItem();
                                            photoItem.setLocalDate(dateTaken);
                                            photoItem.setLocalPath(data);
                                            photoItem.setLocalUri(imageUri);
                                            listSyncedPhotos.add(photoItem);
                                        }
                                    }
                                }
                                // The cursor is closed after every row has been read.
                                cursor.close();
                            }
                            if (resultList == null) {
                                resultList = new ArrayList<>();
                            }
                        // Local-only items go to the front, though the sort below decides the
                        // final order.
                        resultList.addAll(0, listSyncedPhotos);

                        Collections.sort(resultList, new Comparator<PhotoItem>() {
                            @Override
                            public int compare(PhotoItem p1, PhotoItem p2) {
                                // Comparing p2 with p1 sorts in descending order, newest local
                                // date first. getLocalDate is called on every item, so each one
                                // must return a non-null value here.
                                return p2.getLocalDate().compareTo(p1.getLocalDate());
                            }
                        });

                        // The copy is taken before grouping, so the field keeps every item that
                        // group is about to remove from resultList.
                        VkClient.this.listSyncedPhotos = new ArrayList<>(resultList);
                        group(resultList);

                        return super.convertResultList(resultList);
                    }

                    // Walks the date-sorted list keeping a current head photo. A following photo
                    // with the same local date string is offered to the head through isAddPhoto;
                    // if that returns true the photo is removed from the list, otherwise it
                    // becomes the new head. For example, A and B on day 1 followed by C on day 2:
                    // B is removed if A accepts it, and C starts a new head.
                    private void group(List<PhotoItem> resultList) {
                        PhotoItem temp = null;
                        Iterator<PhotoItem> iterator = resultList.iterator();
                        while (iterator.hasNext()) {
                            PhotoItem photoItem = iterator.next();
                            if (temp == null) {
                                temp = photoItem;
                            } else {
                                if (temp.getLocalDateAsString().equals(photoItem.getLocalDateAsString())) {
                                    boolean addPhoto = temp.isAddPhoto(photoItem);
                                    if (addPhoto) {
                                        // Removal must go through the iterator; calling
                                        // resultList.remove during this loop would throw
                                        // ConcurrentModificationException.
                                        iterator.remove();
                                    } else {
                                        temp = photoItem;
                                    }
                                } else {
                                    temp = photoItem;
                                }
                            }
                        }
                    }

                    @Override
                    public BaseModel.ICreator<PhotoItem> getModelCreator() {
                        return PhotoItem.MODEL_CREATOR;
                    }
                };
            }
        });
    }

    /**
     * Loads popular photos for the last 365 days through a script, attaches owners, and stores the
     * page in popular. Unlike executeTimeline it uses local bounds, so the shared window fields
     * are not touched, and the resource receives the older bound before the newer one.
     */
    public void executePopular(final ICommonTaskDelegate activity, Boolean showLoading, final Integer count, final Integer offset, final ISuccess<List<PhotoItem>> success) {
        Long startDate = System.currentTimeMillis() / 1000;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.DATE, -365);
        Long endDate = calendar.getTimeInMillis() / 1000;

                String script = activity.getContext().getString(R.string.script_execute_popular, count, offset, endDate, startDate);
                String trim = script.trim();

                vkExecute(activity, showLoading,trim, new ISuccess<JSONObject>() {

                    @Override
                    public void success(JSONObject object) {
                        try {
                            // A missing "response" throws here and is caught at the end with the
                            // other errors, so the callback is not called at all, rather than
                            // being called with null.
                            JSONObject response = object.getJSONObject("response");
                            List<PhotoItem> newPhotos = JSONConverterUtil.convertArrayToList(response.getJSONArray("photos"), PhotoItem.MODEL_CREATOR);
                            if (newPhotos == null) {
                                newPhotos = new ArrayList<PhotoItem>();
                            }

                            List<UserItem> users = JSONConverterUtil.convertArrayToList(response.getJSONArray("users"), UserItem.MODEL_CREATOR);

                            for (PhotoItem photoItem : newPhotos) {
                                photoItem.setCreatedAsString(HumanTimeUtil.humanFriendlyDate(new Date(photoItem.getCreated() * 1000l)));
                                Long ownerId = photoItem.getOwnerId();
                                for (UserItem userItem : users) {
                                    if ( ownerId.equals(userItem.getUid())  ) {
                                        photoItem.setUser(userItem);
                                        break;
                                    }
                                }
                            }

                            // The field is replaced on every call rather than appended, so after
                            // paging it holds only the latest page.
                            VkClient.this.popular = newPhotos;

                            success.success(newPhotos);
                        } catch (Exception e) {
                            Log.e(TAG, e);
                        }
                    }

                });
    }

    /**
     * Comma-separated friend ids from friends.get. Once loaded it is reused for all later calls
     * and is never cleared by needToRefresh.
     */
    private String friendsIds;

    /**
     * Holds "u" followed by the numeric user id, the form newsGet places in source_ids.
     */
    private String currentUserId;

    /**
     * Builds a photo feed from the newsfeed. It first makes sure the friend ids and the current
     * user id are cached, then requests the feed and turns posts with photo attachments and photo
     * events into PhotoItems. The date window is the shared one, computed here as one year back
     * when missing or on refresh.
     */
    public void newsGet(final XActivity activity, final Boolean showLoading, final String filters, final Integer count, final Integer offset,
                        final boolean isRefresh, final ISuccess<List<PhotoItem>> success){
        if (startDate == null || endDate == null || isRefresh) {
            startDate = System.currentTimeMillis() / 1000;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.DATE, -365);
            endDate = calendar.getTimeInMillis() / 1000;
        }
        // Each nested runnable runs at once when its value is cached, or after its request
        // succeeds. If either request returns an API error, its runnable never runs and no feed
        // request is made.
        getFriendsIds(activity, new Runnable() {

            @Override
            public void run() {

                getCurrentUserId(activity, new Runnable() {

                    @Override
                    public void run() {
                        // With friendsIds "1,2,3" and currentUserId "u5", source_ids becomes
                        // "u5,1,2,3".
                        final String url = String.format(NEWSFEED_GET,
                                filters, String.valueOf(count), String.valueOf(offset), friendsIds, String.valueOf(startDate), String.valueOf(endDate), currentUserId);


                        activity.executeTask(new AbstractTaskCreator() {
                            @Override
                            public CommonAsynkTask create() {
                                return new VkListTask<PhotoItem>(url, success, activity, showLoading) {
                                    @Override
                                    public BaseModel.ICreator<PhotoItem> getModelCreator() {
                                        return PhotoItem.MODEL_CREATOR;
                                    }

                                    @Override
                                    public List<PhotoItem> convertJSONObjectResponse(JSONObject jsonObject) throws JSONException {
                                        NewsResponse newsResponse = NewsResponse.MODEL_CREATOR.create(jsonObject);
                                        List<NewsItem> items = newsResponse.getItems();

                                        if (items != null) {
                                            List<PhotoItem> newPhotos = new ArrayList<PhotoItem>();

                                            Iterator<NewsItem> newsIterator = items.iterator();
                                            while (newsIterator.hasNext()) {
                                                NewsItem newsItem = newsIterator.next();
                                                if (newsItem.getType().equals("post")) {
                                                    // Posts that carry a copy owner id are removed
                                                    // without looking at their attachments.
                                                    Long copyOwnerId = newsItem.getCopyOwnerId();
                                                    if (copyOwnerId == null) {
                                                        Attachment attachment = newsItem.getAttachment();
                                                        if (attachment == null) {
                                                            newsIterator.remove();
                                                            continue;
                                                        }
                                                        if (!attachment.getType().equals("photo")) {
                                                            newsIterator.remove();
                                                            continue;
                                                        }
                                                        PhotoItem photo = attachment.getPhoto();
                                                        // contains relies on PhotoItem.equals, so a photo
                                                        // attached to several posts is kept once, with the
                                                        // date of the first post seen.
                                                        if (!newPhotos.contains(photo)) {
                                                            photo.setCreated(newsItem.getDate());
                                                            photo.setCreatedAsString(HumanTimeUtil.humanFriendlyDate(new Date(newsItem.getDate() * 1000l)));
                                                            newPhotos.add(photo);
                                                        }
                                                    } else {
                                                        newsIterator.remove();
                                                    }
                                                } else if (newsItem.getType().equals("photo")) {
                                                    // A photo event can carry several photos; each new
                                                    // one is stamped with the event's date.
                                                    List<PhotoItem> photos = newsItem.getPhotos();
                                                    for (PhotoItem item : photos) {
                                                        if (!newPhotos.contains(item)) {
                                                            item.setCreated(newsItem.getDate());
                                                            item.setCreatedAsString(HumanTimeUtil.humanFriendlyDate(new Date(newsItem.getDate() * 1000l)));
                                                            newPhotos.add(item);
                                                        }
                                                    }
                                                } else {
                                                    newsIterator.remove();
                                                }
                                            }
                                            // Owners are matched only after all photos are
                                            // collected, using the profiles in the same reply; a
                                            // photo with no matching profile keeps no user.
                                            List<UserItem> profiles = newsResponse.getProfiles();

                                            for (PhotoItem photoItem : newPhotos) {
                                                Long ownerId = photoItem.getOwnerId();
                                                for (UserItem userItem : profiles) {
                                                    if ( ownerId.equals(userItem.getUid())  ) {
                                                        photoItem.setUser(userItem);
                                                        break;
                                                    }
                                                }
                                            }

                                            return newPhotos;
                                        }

                                        // A reply without items gives null rather than an empty
                                        // list.
                                        return null;
                                    }
                                };
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static VkClient getInstance(){
        if (instance == null) {
            instance = new VkClient();
        }
        return instance;
    }

    private VkClient(){}

    public List<PhotoItem> getPopular() {
        return popular;
    }

    /**
     * Searches posts from the last seven days and keeps only square photo attachments, each
     * enriched with its author, likes and a liked flag. The search text goes into the URL as
     * given, and the resulting list replaces popular.
     */
    public void newsSearch(final XActivity activity, final Boolean showLoading, final String searchValue, final Integer count, final Integer offset, final boolean isRefresh, final ISuccess<List<PhotoItem>> success) {
        Long startDate = System.currentTimeMillis() / 1000;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.DATE, -7);
        Long endDate = calendar.getTimeInMillis() / 1000;

        final String url = String.format(NEWSFEED_SEARCH,
                searchValue, String.valueOf(count), String.valueOf(offset), String.valueOf(startDate), String.valueOf(endDate));

        activity.executeTask(new AbstractTaskCreator() {
            @Override
            public CommonAsynkTask create() {
                return new VkListTask<PhotoItem>(url, success, activity, showLoading, 1) {
                    @Override
                    public BaseModel.ICreator<PhotoItem> getModelCreator() {
                        return PhotoItem.MODEL_CREATOR;
                    }
                    @Override
                    public List<PhotoItem> convertJSONArrayResponse(JSONArray jsonArray) throws JSONException  {
                        // Uses the converter overload with a leading 1, matching the extra 1
                        // passed to the VkListTask constructor above.
                        List<NewsItem> items = JSONConverterUtil.convertArrayToList(1, jsonArray, NewsItem.MODEL_CREATOR);

                        if (items != null) {
                            List<PhotoItem> newPhotos = new ArrayList<PhotoItem>();
                            Iterator<NewsItem> iterator = items.iterator();
                            while (iterator.hasNext()) {
                                NewsItem news = iterator.next();
                                Attachment attachment = news.getAttachment();
                                // Items without a photo attachment stay in items and are simply
                                // skipped; only photo attachments that fail the square check are
                                // removed.
                                if (attachment != null && attachment.getType().equals("photo")) {
                                    PhotoItem photo = attachment.getPhoto();
                                    // only square photos are kept
                                    if (photo != null && photo.getWidth().equals(photo.getHeight())) {
                                        if (!newPhotos.contains(photo)) {
                                            photo.setCreated(news.getDate());
                                            photo.setCreatedAsString(HumanTimeUtil.humanFriendlyDate(new Date(news.getDate() * 1000l)));
                                            photo.setUser(news.getUser());
                                            photo.setLikes(news.getLikes());
                                            // Each kept photo costs one extra blocking request
                                            // inside the conversion; 20 square photos mean 20
                                            // likes.isLiked calls.
                                            String isLikedUrl = String.format(LIKES_IS_LIKED, String.valueOf(photo.getPid()), String.valueOf(photo.getOwnerId()));
                                            try {
                                                String signed = VkOAuthHelper.sign(isLikedUrl);
                                                JSONObject jsonObject = HttpClient.getInstance().loadJSONObject(signed);
                                                // Status and connection failures leave isLiked unset
                                                // and the photo is still added, but a reply without
                                                // an integer "response" throws JSONException out of
                                                // the whole conversion.
                                                int response = jsonObject.getInt("response");
                                                photo.setIsLiked(response == 1);
                                            } catch (InvalidStatusException e) {
                                            } catch (InternetConnectionException e) {
                                            }
                                            newPhotos.add(photo);
                                        }
                                    } else {
                                        iterator.remove();
                                    }
                                    continue;
                                }
                            }

                            // Shares the popular field with executePopular, so a search replaces
                            // the last popular page.
                            VkClient.this.popular = newPhotos;

                            return newPhotos;
                        }

                        return null;
                    }
                };
            }
        });
    }

    /**
     * Loads a page of a photo's comments in ascending order. Each comment's text is rendered as
     * styled HTML with its author's name, and a separate callback runs when comments are closed
     * for that photo.
     */
    public void getComments(ICommonTaskDelegate activity, PhotoItem photoItem, int count, int offset, Boolean showLoading, ISuccess<List<Comment>> success, Runnable commentsClosed) {
        final String url = String.format(PHOTOS_GET_COMMENTS,
                String.valueOf(photoItem.getPid()), String.valueOf(photoItem.getOwnerId()),
                "asc", String.valueOf(count), String.valueOf(offset));

        activity.executeTask(new AbstractTaskCreator() {
            @Override
            public CommonAsynkTask create() {
                return new VkListTask<Comment>(url, success, activity, showLoading, 1) {
                    @Override
                    public BaseModel.ICreator<Comment> getModelCreator() {
                        return Comment.MODEL_CREATOR;
                    }

                    @Override
                    public void onVkError(JSONObject vkError) {
                        int code = VkErrorHandler.getErrorCode(vkError);
                        // error 7: comments are closed for this photo
                        if (code == 7) {
                            if (commentsClosed != null) {
                                commentsClosed.run();
                            }
                        } else {
                            super.onVkError(vkError);
                        }
                        // Runs for every API error, whether comments are closed or not, so the
                        // loading dialog never stays open after an error.
                        activity.dismissLoadingDialog();
                    }

                    @Override
                    public List<Comment> convertResultList(List<Comment> resultList) {
                        // Each comment makes its own blocking users.get request, with a cache
                        // descriptor keyed "user_" plus the author id.
                        for (Comment comment : resultList) {
                            String userUrl = String.format(USER_GET, String.valueOf(comment.getFromId()));
                            try {
                                Context context = activity.getContext();
                                // The context is checked for each comment; if it is gone, the
                                // whole conversion ends with null instead of a partial list.
                                if (context == null) {
                                    return null;
                                }
                                JSONObject jsonObject = HttpClient.getInstance().loadJSONObject(VkOAuthHelper.sign(userUrl), new HttpClient.ICacheContent() {
                                    @Override
                                    public boolean isRefreshCache() {
                                        return false;
                                    }

                                    @Override
                                    public String getFileName() {
                                        return "user_" + comment.getFromId();
                                    }

                                    @Override
                                    public long getExpiration() {
                                        return 0l;
                                    }
                                });
                                JSONArray response = jsonObject.getJSONArray("response");
                                // Only the first element of the "response" array is read, since
                                // each request asks about a single user id.
                                UserItem item = new UserItem(response.getJSONObject(0));
                                // The message is HTML-escaped first, and then mention markup is
                                // replaced. For example, "[id42|Name] hi" becomes a bold coloured
                                // "Name" followed by " hi". [^<]* cannot cross into tags, because
                                // escaping has already turned any '<' into an entity.
                                String replace = TextUtils.htmlEncode(comment.getMessage()).replaceAll("\\[id[\\d-\\.]+\\|([^<]*)\\]", "<b><font color=\"#009ee2\">$1</font></b>");
                                String color = "ffffff";
                                // The message text colour depends on the context being an
                                // XActivity whose isLarge returns true; any other context keeps
                                // the default.
                                if (activity.getContext() instanceof XActivity && ((XActivity) activity.getContext()).isLarge()) {
                                    color = "000000";
                                }
                                // String.valueOf turns a missing first or last name into the text
                                // "null" before it is escaped.
                                comment.setSpanned(Html.fromHtml("<b><font color=\"#009ee2\">" + TextUtils.htmlEncode(String.valueOf(item.getFirstName())) + "&nbsp;" + TextUtils.htmlEncode(String.valueOf(item.getLastName())) + "</font></b>:<font color=\"#" + color + "\">&nbsp;" + replace + "</font>"));
                            } catch (InvalidStatusException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (InternetConnectionException e) {
                                e.printStackTrace();
                            }
                        }

                        return super.convertResultList(resultList);
                    }
                };
            }
        });
    }

    /**
     * Lists albums through VkListTask's three-argument constructor, and PhotoAlbum.MODEL_CREATOR
     * parses each one.
     */
    public  void getPhotosAlbums(final XActivity activity, final ISuccess<List<PhotoAlbum>> success) {
        activity.executeTask(new AbstractTaskCreator() {
            @Override
            public CommonAsynkTask create() {
                return new VkListTask<PhotoAlbum>(PHOTOS_GET_ALBUMS, success, activity) {
                    @Override
                    public BaseModel.ICreator<PhotoAlbum> getModelCreator() {
                        return PhotoAlbum.MODEL_CREATOR;
                    }

                };
            }
        });

    }

    /**
     * URL-encodes the title, then VkModelTask parses the reply into a single PhotoAlbum.
     */
    public  void createPhotoAlbum(final ICommonTaskDelegate delegate, String title, final ISuccess<PhotoAlbum> success) {
        try {
            title = URLEncoder.encode(title, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        final String url = String.format(PHOTOS_CREATE_ALBUM, title);

        delegate.executeTask(new AbstractTaskCreator() {
            @Override
            public CommonAsynkTask create() {
                return new VkModelTask<PhotoAlbum>(url, success, delegate) {
                    @Override
                    public BaseModel.ICreator<PhotoAlbum> getModelCreator() {
                        return PhotoAlbum.MODEL_CREATOR;
                    }
                };
            }
        });

    }

    /**
     * Deletes an album by id, and VkModelTask parses the reply with PhotoAlbum.MODEL_CREATOR.
     */
    public  void deletePhotoAlbum(final ICommonTaskDelegate delegate, final PhotoAlbum album, final ISuccess<PhotoAlbum> success) {
        final String url = String.format(PHOTOS_DELETE_ALBUM, String.valueOf(album.getAid()));

        delegate.executeTask(new AbstractTaskCreator() {
            @Override
            public CommonAsynkTask create() {
                return new VkModelTask<PhotoAlbum>(url, success, delegate) {
                    @Override
                    public BaseModel.ICreator<PhotoAlbum> getModelCreator() {
                        return PhotoAlbum.MODEL_CREATOR;
                    }
                };
            }
        });
    }

    /**
     * Fetches the upload URL for an album, and only after getFriendsIds has cached the friend
     * list. Any API error signs the user out and opens the login screen instead of calling the
     * callback.
     */
    public void getUploadServer(final XActivity activity, final String aid, final ISuccess<String> success) {
        getFriendsIds(activity, new Runnable() {
            @Override
            public void run() {
                String format = String.format(PHOTOS_GET_UPLOAD_SERVER,
                        aid);

                activity.executeTask(new AbstractTaskCreator() {

                    // Kept on the creator so that load, which reads the raw JSON, can pass the API
                    // error code on to success.
                    private int errorCode = -1;
                    @Override
                    public CommonAsynkTask create() {
                        final String url = String.format(PHOTOS_GET_UPLOAD_SERVER,
                                aid);
                        String signed = VkOAuthHelper.sign(url);
                        return new JsonObjectHttpAsynkTask(signed, true, true, activity) {

                            @Override
                            public JSONObject load(HttpClient httpClient) throws InternetConnectionException {
                                JSONObject result = null;
                                try {
                                    JSONObject jsonObject = httpClient.loadJSONObject(getUrl());
                                    if (!jsonObject.isNull("error")) {
                                        JSONObject error = jsonObject.getJSONObject("error");
                                        Log.xd(VkClient.this, error.toString());
                                        errorCode = error.getInt("error_code");

                                    } else {
                                        result = jsonObject.getJSONObject("response");
                                    }
                                } catch (JSONException e) {
                                    setParseContentException(e);
                                } catch (InvalidStatusException e) {
                                    setParseContentException(e);
                                }
                                return result;
                            }

                            @Override
                            public void success(JSONObject jsonObject) {
                                // any api error forces a new login
                                if (errorCode != -1) {
                                    VkOAuthHelper.exit();
                                    activity.startActivityForResult(new Intent(activity, VkLoginActivity.class), 0);
                                } else if (jsonObject != null) {
                                    try {
                                        // A response without "upload_url" throws JSONException,
                                        // which is swallowed, so the callback is not called.
                                        success.success(jsonObject.getString("upload_url"));
                                    } catch (JSONException e) {
                                    }
                                } else {
                                    // Reached when load returned null without an API error, for
                                    // example after a parse failure, and the caller then gets
                                    // null.
                                    success.success(null);
                                }
                            }

                        };
                    }
                });
            }
        });
    }

    /**
     * Loads the friend id list once and runs the runnable when it is available. A cached value,
     * including an empty one, runs the runnable immediately without a request.
     */
    public void getFriendsIds(final XActivity activity, final Runnable runnable) {
        if (friendsIds != null) {
            runnable.run();
            return;
        }
        activity.executeTask(new AbstractTaskCreator() {
            @Override
            public CommonAsynkTask create() {
                String signed = VkOAuthHelper.sign(FRIENDS_GET);
                return new JsonObjectHttpAsynkTask(signed, true, true,  activity) {

                    @Override
                    public void success(JSONObject jsonObject) {
                        if (VkErrorHandler.isError(jsonObject)) {
                            VkErrorHandler.handleVkErrorMessage(activity, jsonObject);
                        } else {
                            String jsonString = jsonObject.toString();
                            // keep the comma-separated ids inside the response array brackets
                            int indexOf = jsonString.indexOf("[");
                            int last = jsonString.indexOf("]");
                            // For {"response":[1,2,3]} this keeps "1,2,3", and for an empty array
                            // it keeps "", which is non-null and so is cached as well.
                            friendsIds = jsonString.substring(indexOf + 1, last);
                            runnable.run();
                        }
                    }

                };
            }
        });
    }

    /**
     * Posts a comment on a photo and runs success only when the reply is not an API error.
     */
    public void createPhotoComment(final ICommonTaskDelegate activity, final boolean showLoading, final PhotoItem item, final String message, final Runnable success) {

        activity.executeTask(new AbstractTaskCreator() {
            @Override
            public CommonAsynkTask create() {
                String encodedMessage = message;
                try {
                    encodedMessage = URLEncoder.encode(message,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The photo id and owner id are converted with toString, so both must be non-null.
                String url = String.format(PHOTOS_CREATE_COMMENT, item.getPid().toString(), encodedMessage, item.getOwnerId().toString());
                String signed = VkOAuthHelper.sign(url);
                return new JsonObjectHttpAsynkTask(signed, showLoading, true, activity) {
                    @Override
                    public void success(JSONObject jsonObject) {
                        if (VkErrorHandler.isError(jsonObject)) {
                            VkErrorHandler.handleVkErrorMessage(activity, jsonObject);
                        } else {
                            success.run();
                        }
                    }
                };
            }
        });
    }

    /**
     * Makes sure currentUserId is set and then runs the runnable. A uid stored in VkOAuthHelper,
     * anything but -1, overwrites the cached value on every call. Otherwise the cached value is
     * used, or getUserInfo is called and its user_id is saved for later calls.
     */
    public void getCurrentUserId(final ICommonTaskDelegate delegate, final Runnable runnable) {
        long uid = VkOAuthHelper.getUid();
        if (uid != -1) {
            currentUserId = "u" + uid;
        }
        if (currentUserId != null) {
            runnable.run();
            return;
        }
        delegate.executeTask(new AbstractTaskCreator() {
            @Override
            public CommonAsynkTask create() {
                String signed = VkOAuthHelper.sign(USER_INFO);
                return new JsonObjectHttpAsynkTask(signed, true, true, delegate) {

                    @Override
                    public void success(JSONObject jsonObject) {
                        if (VkErrorHandler.isError(jsonObject)) {
                            VkErrorHandler.handleVkErrorMessage(delegate, jsonObject);
                        } else {
                            try {
                                JSONObject response = jsonObject.getJSONObject("response");
                                long user_id = response.getLong("user_id");
                                VkOAuthHelper.saveUid(user_id);
                                currentUserId = "u" + user_id;
                            } catch (JSONException e) {

                            }
                            // Runs even when user_id could not be read, in which case
                            // currentUserId keeps its previous value.
                            runnable.run();
                        }
                    }

                };
            }
        });
    }

    /**
     * Adds a like without a loading dialog and reports the new "likes" count from the reply.
     */
    public void like(final ICommonTaskDelegate activity, final Long ownerId, final String type, final Long itemId, final ISuccess<Integer> success) {
        final String url = String.format(LIKES_ADD, ownerId.toString(), type, itemId.toString());
        activity.executeTask(new AbstractTaskCreator() {
            @Override
            public CommonAsynkTask create() {
                String signed = VkOAuthHelper.sign(url);
                return new JsonObjectHttpAsynkTask(signed, false, true, activity) {

                    @Override
                    public void success(JSONObject jsonObject) {
                        if (VkErrorHandler.isError(jsonObject)) {
                            VkErrorHandler.handleVkErrorMessage(activity, jsonObject);
                        } else {
                            try {
                                JSONObject response = jsonObject.getJSONObject("response");
                                success.success(response.getInt("likes"));
                            } catch (JSONException e) {
                            }
                        }
                    }

                };
            }
        });
    }

    /**
     * Updates an album's title and privacy settings. A null commentPrivacy falls back to privacy,
     * so privacy 2 with no comment setting sends 2 for both. The integer "response" from the reply
     * is what reaches the callback.
     */
    public void editAlbum(final ICommonTaskDelegate activity, PhotoAlbum album, int privacy, Integer commentPrivacy, final ISuccess<Integer> success) {
        final String url = String.format(EDIT_ALBUM, album.getAid().toString(), StringUtil.encode(album.getTitle()), String.valueOf(privacy), String.valueOf(commentPrivacy != null ? commentPrivacy : privacy));
        activity.executeTask(new AbstractTaskCreator() {
            @Override
            public CommonAsynkTask create() {
                String signed = VkOAuthHelper.sign(url);
                return new JsonObjectHttpAsynkTask(signed, false, true, activity) {

                    @Override
                    public void success(JSONObject jsonObject) {
                        if (VkErrorHandler.isError(jsonObject)) {
                            VkErrorHandler.handleVkErrorMessage(activity, jsonObject);
                        } else {
                            try {
                                success.success(jsonObject.getInt("response"));
                            } catch (JSONException e) {
                            }
                        }
                    }

                };
            }
        });
    }

    /**
     * Deletes a photo by id and owner, and VkModelTask parses the reply with
     * PhotoItem.MODEL_CREATOR.
     */
    public void deletePhoto(final ICommonTaskDelegate delegate, final PhotoItem photo, final ISuccess<PhotoItem> success) {
        final String url = String.format(PHOTOS_DELETE_PHOTO, photo.getPid().toString(), photo.getOwnerId().toString());

        delegate.executeTask(new AbstractTaskCreator() {
            @Override
            public CommonAsynkTask create() {
                return new VkModelTask<PhotoItem>(url, success, delegate) {
                    @Override
                    public BaseModel.ICreator<PhotoItem> getModelCreator() {
                        return PhotoItem.MODEL_CREATOR;
                    }
                };
            }
        });
    }

    /**
     * Blocks while the request runs. With a null owner id the URL has no oid parameter; otherwise
     * the owner id is added as a third argument.
     */
    public JSONObject movePhoto(final Long pid, final long aid, final Long oid) throws InvalidStatusException, JSONException, InternetConnectionException {
        String format = oid == null ? PHOTOS_MOVE_TO_ALBUM : PHOTOS_MOVE_TO_ALBUM_OID;
        format = oid == null ? String.format(format, String.valueOf(pid), String.valueOf(aid)) : String.format(format, String.valueOf(pid), String.valueOf(aid), String.valueOf(oid));
        String signed = VkOAuthHelper.sign(format);
        return HttpClient.getInstance().loadJSONObject(signed);
    }

    /**
     * Blocks while posting the photo to the wall; owner 5 and photo 7 give the attachment
     * "photo5_7".
     */
    public JSONObject toWall(final Long pid, final Long oid) throws InvalidStatusException, JSONException, InternetConnectionException {
        String format = String.format(PHOTOS_TO_WALL, "photo" + oid + "_" + pid);
        String signed = VkOAuthHelper.sign(format);
        return HttpClient.getInstance().loadJSONObject(signed);
    }

    /**
     * Blocks while posting the given attachments. An empty message leaves the message parameter
     * blank, while other text is encoded with StringUtil.encode; the attachments are inserted
     * exactly as given.
     */
    public JSONObject toWall(final String attachs, String message) throws InvalidStatusException, JSONException, InternetConnectionException {
        return StringUtil.isEmpty(message) ? HttpClient.getInstance().loadJSONObject(VkOAuthHelper.sign(String.format(WALL_POST, attachs,""))) :
                HttpClient.getInstance().loadJSONObject(VkOAuthHelper.sign(String.format(WALL_POST, attachs,StringUtil.encode(message))));
    }

}
