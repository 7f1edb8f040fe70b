/*
 * Works through the cached queue of pending VK upload entities. Each file is uploaded, and the
 * attachment ids are sent as one VK message for each run of consecutive entries that share a
 * dialog and a message date. load reads the queue oldest first and calls getUploadPhoto for
 * entries that have no attachment id yet. It hands the comma-joined ids to sendMessage, which
 * calls messages.send and removes the sent entries from the cache. getUploadPhoto runs the
 * two-step upload: request an upload server, post the file as multipart, then call the save method
 * and turn its response into an attachment id. State and progress are stored on each entity and
 * broadcast with VK_UPLOAD_TASK_UPDATE, and the optional IUploadPhotoDelegate is called at each
 * stage.
 */
package by.eltafen.android.vk.common.upload.task;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import by.eltafen.android.common.ContextHolder;
import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.HttpClient;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.exception.InternetConnectionException;
import by.eltafen.android.common.http.exception.InvalidStatusException;
import by.eltafen.android.common.http.task.CommonHttpAsynkTask;
import by.eltafen.android.common.http.task.support.IExecute;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.common.util.image.ImageManager;
import by.eltafen.android.vk.common.VkErrorHandler;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.common.task.VkJsonTask;
import by.eltafen.android.vk.common.upload.CountingMultipartEntity;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Geo;
import by.eltafen.android.vk.contacts.content.bo.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A VkJsonTask whose load sends at most one message group per run; entries after the first group
 * boundary stay cached for a later run.
 */
public class VkUploadMessageTask extends VkJsonTask {

    /**
     * Intent extra key for upload progress: 0 to 100 during the transfer, or DONE once the save
     * request has answered.
     */
    public static final String PERCENT = "percent";

    /**
     * Intent extra key holding the entity's source Uri, so receivers can tell which upload a
     * progress broadcast belongs to.
     */
    public static final String URI = "uri";

    /**
     * Sent under PERCENT after the save response arrives; being outside 0..100 it cannot be read
     * as progress, and it goes out before that response is checked for an API error.
     */
    public static final int DONE = -2;

    /**
     * Broadcast action used for every queue change: state switches, progress steps, and removals
     * after a message is sent.
     */
    public static final String VK_UPLOAD_TASK_UPDATE = "VkUploadTask.UPDATE";

    /**
     * Template for a chat message: %1$d is the chat id, %2$s the escaped body and %3$s the
     * comma-separated attachment ids; sendMessage may append geo and forward parameters before
     * signing.
     */
    public String MESSAGES_SEND_CHAT_ATTACHS = "https://api.vkontakte.ru/method/messages.send?chat_id=%1$d&message=%2$s&attachment=%3$s";

    /**
     * Same layout as the chat template but addressed by user id; used when the dialog has no chat
     * id.
     */
    public String MESSAGES_SEND_USER_ATTACHS = "https://api.vkontakte.ru/method/messages.send?uid=%1$d&message=%2$s&attachment=%3$s";

    /**
     * May be null; every call on it is guarded by a null check.
     */
    private IUploadPhotoDelegate uploadPhotoDelegate;

    /**
     * Builds a task without an upload listener; load builds every request URL itself, and the
     * first base argument is passed as null.
     */
    public VkUploadMessageTask(ISuccess<JSONObject> success, ICommonTaskDelegate delegate) {
        super(null, success, delegate);
    }

    public VkUploadMessageTask(ISuccess<JSONObject> success, ICommonTaskDelegate delegate, IUploadPhotoDelegate uploadPhotoDelegate) {
        super(null, success, delegate);
        this.uploadPhotoDelegate = uploadPhotoDelegate;
    }

    @Override
    public JSONObject load(HttpClient httpClient) throws InternetConnectionException {
        // Collects the attachment ids of the current group joined by commas, so two uploads with
        // ids a and b give "a,b".
        StringBuffer buffer = new StringBuffer();
        // Ordered by DATE ascending so entries of one message sit next to each other, which lets
        // grouping compare each entry only with the one before it.
        List<VkUploadEntity> modelList = ModelCacheManager.get(getDelegate().getContext()).getModelList(VkUploadEntity.MODEL_CREATOR, "DATE ASC", 0, 10);
        if (modelList != null) {
            Dialog currentDialog = null;
            Message currentMessage = null;
            // The first entry only seeds the current dialog and message. isInitSend turns true at
            // the first entry of a different group and is never reset, because load returns as
            // soon as it is set.
            boolean isFirstInit = true;
            boolean isInitSend = false;
            int i = 0;
            for (; i < modelList.size(); ++i) {
                VkUploadEntity uploadPhoto = modelList.get(i);
                Dialog newDialog = uploadPhoto.getDialog();
                Message newMessage = uploadPhoto.getMessage();
                if (isFirstInit) {
                    currentDialog = newDialog;
                    currentMessage = newMessage;
                    isFirstInit = false;
                } else if (currentDialog != null) {
                    // Dialogs without a chat id are matched by uid and chat dialogs by chat id;
                    // within the same dialog a different message date still starts a new group,
                    // and the date check is skipped if either message is null.
                    if (currentDialog.getChatId() == null) {
                        if (!currentDialog.getUid().equals(newDialog.getUid())) {
                            isInitSend = true;
                        } else if (currentMessage != null && newMessage != null && !Long.valueOf(currentMessage.getDate()).equals(newMessage.getDate())) {
                            isInitSend = true;
                        }
                    } else if (!currentDialog.getChatId().equals(newDialog.getChatId())) {
                        isInitSend = true;
                    } else if (currentMessage != null && newMessage != null && !Long.valueOf(currentMessage.getDate()).equals(newMessage.getDate())) {
                        isInitSend = true;
                    }
                }

                // The group is sent before the current entry is uploaded: lastInd i removes
                // entries 0..i-1 and leaves entry i onward cached. Example: entries (uid 5, date
                // 100), (uid 5, date 100), (uid 7, date 200); at i=2 the uid differs, so the first
                // two are sent and the third waits.
                if (isInitSend && currentDialog != null) {
                    return sendMessage(buffer, modelList, currentDialog, currentMessage, i);
                }

                // Tracks the latest entry so the next one is compared with its neighbour, and so
                // the code after the loop sees the last entry's dialog.
                currentDialog = newDialog;
                currentMessage = newMessage;

                String photoId = uploadPhoto.getPhotoId();

                // Entries that already carry an id from an earlier run skip the upload, so a batch
                // stopped by one failure resumes where it left off.
                if (photoId == null) {
                    uploadPhoto.setStateUpload(VkUploadEntity.StateUpload.IN_PROGRESS);
                    uploadPhoto.setProgress(0);
                    ModelCacheManager.get(getDelegate().getContext()).putModel(uploadPhoto);
                    getDelegate().getContext().sendBroadcast(new Intent(VK_UPLOAD_TASK_UPDATE));
                    // Blocking upload; on failure it returns null after recording the error on the
                    // entity and on this task.
                    photoId = getUploadPhoto(this, getDelegate(), uploadPhoto,uploadPhotoDelegate);
                }

                // One failed upload marks its entry ERROR and ends the whole run; nothing in the
                // group is sent, and earlier entries keep their stored ids.
                if (photoId == null) {
                    uploadPhoto.setStateUpload(VkUploadEntity.StateUpload.ERROR);
                    ModelCacheManager.get(getDelegate().getContext()).putModel(uploadPhoto);
                    getDelegate().getContext().sendBroadcast(new Intent(VK_UPLOAD_TASK_UPDATE));
                    return null;
                } else {
                    uploadPhoto.setPhotoId(photoId);
                    uploadPhoto.setStateUpload(VkUploadEntity.StateUpload.UPLOADED);
                    ModelCacheManager.get(getDelegate().getContext()).putModel(uploadPhoto);
                    // This call passes null JSON and comes in addition to the one with the save
                    // response inside getUploadPhoto; a status error from it is only printed.
                    if (uploadPhotoDelegate != null) {
                        try {
                            uploadPhotoDelegate.onUploadFinished(null, uploadPhoto);
                        } catch (InvalidStatusException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Log.d("photo", "uploaded complet for " + i);
                getDelegate().getContext().sendBroadcast(new Intent(VK_UPLOAD_TASK_UPDATE));
                if (buffer.length() != 0) {
                    buffer.append(",");
                }
                buffer.append(photoId);
            }

            // Reached when the list is empty or the last entry has no dialog. The listener gets
            // the whole list, then every entry is removed, and an empty JSON object marks success.
            // If the listener fails, null is returned and all entries stay cached.
            if(currentDialog == null){
                if (uploadPhotoDelegate != null) {
                    try {
                        uploadPhotoDelegate.onMultiFinished(modelList);
                    } catch (InvalidStatusException e) {
                        setParseContentException(e);
                        return null;
                    } catch (JSONException e) {
                        setParseContentException(e);
                        return null;
                    }
                }

                for (i = 0; i < modelList.size(); ++i) {
                    ModelCacheManager.get(getDelegate().getContext()).remove(modelList.get(i));
                    Log.d("photo", "uploaded and removed" + i);
                }
                return new JSONObject();
            }
            else {
                // No group boundary was found, so the whole list is one group and all of it is
                // removed after sending.
                return sendMessage(buffer, modelList, currentDialog, currentMessage, modelList.size());
            }

        }
        // A null list from the cache yields null.
        return null;
    }

    /**
     * Sends one messages.send request for the group. Only after the response parses as JSON does
     * it remove entries 0..lastInd-1, then broadcast the queue update and a dialog update. On any
     * caught failure the entries stay cached, the error goes to the task, and null is returned.
     */
    private JSONObject sendMessage(StringBuffer buffer, List<VkUploadEntity> modelList, Dialog currentDialog, Message currentMessage, int lastInd) {
        String mess;
        try {
            // With no message, only the attachments are sent, with an empty body.
            mess = (currentMessage == null) ? "" : StringUtil.encode(currentMessage.getBody());
            // After encoding, each newline becomes the two characters backslash and n, and each
            // double quote gets a backslash before it.
            mess = mess.replace("\n", "\\n").replaceAll("\"", "\\\\\"");
            String url;
            if (currentDialog.getChatId() != null)
                url = String.format(MESSAGES_SEND_CHAT_ATTACHS, currentDialog.getChatId(), mess, buffer.toString());
            else
                url = String.format(MESSAGES_SEND_USER_ATTACHS, currentDialog.getUid(), mess, buffer.toString());

            //Add geo
            if (currentMessage != null && currentMessage.getGeo() != null) {
                Geo geo = currentMessage.getGeo();
                String[] coordinates = geo.getCoordinates();
                // Coordinates are taken as index 0 for latitude and index 1 for longitude.
                url += "&lat=" + coordinates[0] + "&long=" + coordinates[1];
            }

            //add forward message
            if (currentMessage != null && currentMessage.getFwdMessages() != null) {
                List<Message> listMessage = currentMessage.getFwdMessages();
                StringBuffer paramBuffer = new StringBuffer();
                paramBuffer.append("&forward_messages=");
                // Joins forwarded message ids with commas and no trailing comma: mids 10 and 11
                // give &forward_messages=10,11.
                for (int i = 0; i < listMessage.size(); i++) {
                    Message fwdMess = listMessage.get(i);
                    paramBuffer.append(fwdMess.getMid());
                    if (i != listMessage.size() - 1) {
                        paramBuffer.append(",");
                    }
                }
                url += paramBuffer.toString();
            }

            // Signs the complete URL, including any geo and forward parameters appended above.
            String postMessageUrl = VkOAuthHelper.sign(url);

            HttpGet get = new HttpGet(postMessageUrl);

            // Uses the shared HttpClient instance, unlike the file upload, which builds its own
            // client.
            String result = HttpClient.getInstance().executeAsString(get);

            JSONObject object = new JSONObject(result);
            for (int i = 0; i < lastInd; ++i) {
                ModelCacheManager.get(getDelegate().getContext()).remove(modelList.get(i));
                Log.d("photo", "uploaded and removed" + i);
            }
            getDelegate().getContext().sendBroadcast(new Intent(VK_UPLOAD_TASK_UPDATE));
            // The action is the package name plus ".UPDATE_DIALOG", and the dialog travels as the
            // "dialog" extra.
            Intent dialogIntent = new Intent(getDelegate().getContext().getPackageName() + ".UPDATE_DIALOG");
            dialogIntent.putExtra("dialog", currentDialog);
            getDelegate().getContext().sendBroadcast(dialogIntent);
            return object;
        } catch (JSONException exception) {
            Log.e("photo", "json exception", exception);
            setParseContentException(exception);
            return null;
        } catch (InvalidStatusException exception) {
            Log.e("photo", "invalid status", exception);
            setParseContentException(exception);
            return null;
        } catch (InternetConnectionException exception) {
            onNoConnection();
            return null;
        }
    }

    /**
     * Uploads one entity and returns its VK attachment id, or null on any handled failure. Errors
     * are recorded on the entity's error message and on the passed task. It is static so any
     * CommonHttpAsynkTask can reuse it. An InternetConnectionException from the shared HttpClient
     * is not caught and reaches the caller.
     */
    public static String getUploadPhoto(CommonHttpAsynkTask task, ICommonTaskDelegate delegate, VkUploadEntity uploadEntity, IUploadPhotoDelegate photoDelegate) throws InternetConnectionException {
        BufferedReader reader = null;
        DefaultHttpClient httpClient = null;
        String id = null;
        String vid = null;
        String typeSaving = uploadEntity.getSaveType();
        try {
            if (photoDelegate != null) {
                // Runs before any request; an IOException from it is handled like a failed upload.
                photoDelegate.onBeforeUpdate(uploadEntity);
            }
            String signGetUploadServerUrl = VkOAuthHelper.sign(uploadEntity.getUrlGetUploadServer());
            JSONObject jsonUploadServer = HttpClient.getInstance().loadJSONObject(signGetUploadServerUrl);
            JSONObject response = jsonUploadServer.getJSONObject("response");
            String serverUrlUpload = response.getString("upload_url");

            // For video the attachment id comes from this first response as video<owner_id>_<vid>,
            // so owner 12 and vid 34 give video12_34; the save step is skipped later.
            if (uploadEntity.getSaveType().equals("video")) {
                vid = "video" + String.valueOf(response.getLong("owner_id")) + "_" + response.getLong("vid");
            }

            Log.d(typeSaving, "upload photo");

            String signServerUrlUpload = VkOAuthHelper.sign(serverUrlUpload);
            // A null signature ends the upload with null and records no error.
            if (signServerUrlUpload == null) {
                return null;
            }

            HttpPost httppost = new HttpPost(signServerUrlUpload);

            AbstractContentBody fileBody = null;
            String filePath = null;
            Log.d(typeSaving, "compress to byte array");
            Uri uri = uploadEntity.getUri();
            Log.d(typeSaving, "uri : " + uri);
            if (typeSaving.equals("photo")) {
                // Photos need a local file path, taken from a file Uri or looked up in the media
                // store.
                filePath = getRealPathFromURI(ContextHolder.getInstance().getContext(), uri);

                // With no path, a copy in the app cache dir, named by the hash of the Uri string,
                // is used. The bitmap load only checks that such a copy exists and is recycled at
                // once; when there is no copy, the content stream is first written there.
                if (StringUtil.isEmpty(filePath)) {
                    String picturesPath = ContextHolder.getInstance().getContext().getCacheDir().getAbsolutePath();
                    String url = uri.toString();
                    final Bitmap bitmap = ImageManager.loadFromFile(picturesPath, url);
                    if (bitmap != null) {
                        filePath = picturesPath + File.separator + ImageManager.getHashUrl(url);
                        bitmap.recycle();
                        System.gc();
                    } else {
                        InputStream inputStream = ContextHolder.getInstance().getContext().getContentResolver().openInputStream(uri);
                        ImageManager.downloadImageToFile(picturesPath, uri.toString(), inputStream);
                        filePath = picturesPath + File.separator + ImageManager.getHashUrl(url);
                    }
                }

                if (!StringUtil.isEmpty(filePath)) {
                    // Photo parts are always named photo.jpg.
                    fileBody = new FileBody(new File(filePath),
                            "photo.jpg",
                            "multipart/form-data", null);
                } else {
                    return null;
                }
            } else if (typeSaving.equals("doc") || typeSaving.equals("video")) {
                filePath = uri.toString().replace("file://", "");
                filePath = URLDecoder.decode(filePath, "utf-8");
                fileBody = new FileBody(new File(filePath), uri.getLastPathSegment(), "multipart/form-data", null);
            } else {
                // Any other type, audio in the save step below, uses the same path handling with
                // the fixed part name file.mp3.
                filePath = uri.toString().replace("file://", "");
                filePath = URLDecoder.decode(filePath, "utf-8");
                fileBody = new FileBody(new File(filePath), "file.mp3", "multipart/form-data", null);
            }

            // The file size is the denominator for progress.
            final long length = fileBody.getContentLength();

            CountingMultipartEntity reqEntity = new CountingMultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE, new CountingMultipartEntity.ProgressListener() {
                int percentValue = 0;

                @Override
                public void transferred(long num) {
                    // Percent sent, e.g. 500000 of 2000000 bytes gives 25; it is capped at 100 if
                    // the count passes the file size. The cache write and broadcast happen only
                    // when the whole-number percent changes, which avoids one update per chunk.
                    int percent = (int) ((num / (double) length) * 100);
                    if (percent > 100) {
                        percent = 100;
                    }
                    if (percent != percentValue) {
                        percentValue = percent;
                        uploadEntity.setProgress(percentValue);
                        ModelCacheManager.get(ContextHolder.getInstance().getContext()).putModel(uploadEntity);
                        Intent broadcastIntent = new Intent(VK_UPLOAD_TASK_UPDATE);
                        broadcastIntent.putExtra(PERCENT, percentValue);
                        broadcastIntent.putExtra(URI, uploadEntity.getUri());
                        ContextHolder.getInstance().getContext().sendBroadcast(broadcastIntent);
                        Log.d("upload_listener", percentValue + "%");
                    }
                }
            });

            // The form field name depends on type: video_file for video, photo for photo, and file
            // for everything else.
            if (typeSaving.equals("video")) {
                reqEntity.addPart("video_file", fileBody);
            } else if (typeSaving.equals("photo")) {
                reqEntity.addPart(typeSaving, fileBody);
            } else {
                reqEntity.addPart("file", fileBody);
            }

            httppost.setEntity(reqEntity);
            Log.d(typeSaving, "create entity");
            // A separate client for this upload only: HTTP/1.1, UTF-8, no Expect 100-continue
            // handshake, and 10-second connect and read timeouts; it is shut down in finally.
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "utf-8");
            params.setBooleanParameter("http.protocol.expect-continue", false);
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 10000);
            httpClient = new DefaultHttpClient(params);
            HttpResponse httpResponse = httpClient.execute(httppost);
            Log.d(typeSaving, "posted");
            reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
            StringBuilder responseBuilder = new StringBuilder();
            String sResponse;
            Log.d(typeSaving, "response read");
            // Response lines are joined without separators before JSON parsing.
            while ((sResponse = reader.readLine()) != null) {
                responseBuilder = responseBuilder.append(sResponse);
            }
            String result = responseBuilder.toString();
            Log.d(typeSaving, "convert to string");
            JSONObject resultOfUpload = new JSONObject(result);
            Log.d(typeSaving, "json object created" + resultOfUpload);
            try {
                // When the error key is absent, getString throws and the empty catch lets the flow
                // continue. A non-empty error stores a message on the entity (a localized text for
                // wrong_file), flags the task, and returns null.
                String errorMessage = resultOfUpload.getString("error");
                if (!StringUtil.isEmpty(errorMessage)) {
                    if ("wrong_file".equals(errorMessage)) {
                        uploadEntity.setErrorMessage(StringUtil.getStringResource("uploading_file_not_support", ContextHolder.getInstance().getContext()));
                        task.setOtherError(new JSONException("vk_error"));
                    } else {
                        uploadEntity.setErrorMessage(errorMessage);
                        task.setOtherError(new JSONException("vk_error"));
                    }
                    return null;
                }
            } catch (JSONException exception) {
            }
            // Video is finished here with the id built from the first response.
            if (vid != null) {
                return vid;
            }


            Log.d(typeSaving, "save " + typeSaving);
            // Second step: the save method from the entity's save URL; a null signature returns
            // null without an error message.
            String signedUrl = VkOAuthHelper.sign(uploadEntity.getUrlSave());
            if (signedUrl == null) {
                return null;
            }
            HttpPost post = new HttpPost(signedUrl);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            // Docs send only file. Other types send server and hash. Audio also sends its audio
            // field. Photos send photo only when the upload-server URL has no aid query parameter;
            // when it has one, aid and photos_list are sent instead.
            if (!typeSaving.equals("doc")) {
                nameValuePairs.add(new BasicNameValuePair("server", String.valueOf(resultOfUpload.getLong("server"))));
                Uri uriUrlGetUploadServer = Uri.parse(uploadEntity.getUrlGetUploadServer());
                String albumIdFromSigned = uriUrlGetUploadServer.getQueryParameter("aid");
                if (typeSaving.equals("audio")) {
                    nameValuePairs.add(new BasicNameValuePair(typeSaving, resultOfUpload.getString(typeSaving)));
                } else {
                    if(albumIdFromSigned == null) {
                        nameValuePairs.add(new BasicNameValuePair(typeSaving, resultOfUpload.getString(typeSaving)));
                    }
                }
                nameValuePairs.add(new BasicNameValuePair("hash", resultOfUpload.getString("hash")));
                if (albumIdFromSigned != null) {
                    nameValuePairs.add(new BasicNameValuePair("aid", resultOfUpload.getString("aid")));
                    nameValuePairs.add(new BasicNameValuePair("photos_list", resultOfUpload.getString("photos_list")));
                }
            } else {
                nameValuePairs.add(new BasicNameValuePair("file", resultOfUpload.getString("file")));
            }

            UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs);
            post.setEntity(urlEncodedFormEntity);
            String resultOfSave = HttpClient.getInstance().executeAsString(post);
            Log.d(typeSaving, resultOfSave);
            JSONObject jsonPhotoResponse = new JSONObject(resultOfSave);
            // report that the upload part is done
            Intent broadcastIntent = new Intent(VK_UPLOAD_TASK_UPDATE);
            broadcastIntent.putExtra(PERCENT, DONE);
            broadcastIntent.putExtra(URI, uploadEntity.getUri());
            ContextHolder.getInstance().getContext().sendBroadcast(broadcastIntent);
            // The DONE broadcast has already gone out even if this check fails; the error is
            // stored on the entity as "code: message".
            if (VkErrorHandler.isError(jsonPhotoResponse)) {
                uploadEntity.setErrorMessage(VkErrorHandler.getErrorCode(jsonPhotoResponse) + ": " + VkErrorHandler.getErrorMessage(jsonPhotoResponse));
                task.setParseContentException(new JSONException("vk_error"));
                return null;
            }
            if (photoDelegate != null) {
                // The listener sees the raw save response before the id is extracted.
                photoDelegate.onUploadFinished(jsonPhotoResponse, uploadEntity);
            }
            try {
                // Array response: the first element is used. doc gives doc<owner_id>_<did>; photo
                // also stores the element on the entity; photo and audio then return its id field.
                JSONArray jsonArray = jsonPhotoResponse.getJSONArray("response");
                if (jsonArray != null) {
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    if (typeSaving.equals("doc")) {
                        return typeSaving + jsonObject.getLong("owner_id") + "_" + jsonObject.getLong("did");
                    } else if (typeSaving.equals("photo")) {
                        uploadEntity.setPhotoItem(jsonArray.getJSONObject(0));
                    }
                    return jsonObject.getString("id");
                }
            } catch (JSONException exception) {
                // response is not an array, read it as an object below
            }

            // Object response: photo returns photo_src, doc gives doc<owner_id>_<did>, and other
            // types give type<owner_id>_<aid>, e.g. audio12_7; a non-object response throws
            // JSONException and is caught below.
            JSONObject jsonObject = jsonPhotoResponse.getJSONObject("response");
            if (jsonObject != null) {
                if (typeSaving.equals("photo")) {
                    return jsonObject.getString("photo_src");
                } else if (typeSaving.equals("doc")) {
                    return typeSaving + jsonObject.getLong("owner_id") + "_" + jsonObject.getLong("did");
                } else {
                    return typeSaving + jsonObject.getLong("owner_id") + "_" + jsonObject.getLong("aid");
                }
            }
        } catch (JSONException exception) {
            // JSON and status errors set a parse error on the task, and protocol and IO errors set
            // another error; each stores its message on the entity and ends with null.
            // ClientProtocolException is a subclass of IOException, so its catch has to come first
            // to be reached.
            Log.e(typeSaving, "json exception", exception);
            if (exception != null) {
                uploadEntity.setErrorMessage(exception.getMessage());
            }
            task.setParseContentException(exception);
        } catch (InvalidStatusException exception) {
            Log.e(typeSaving, "invalid status", exception);
            if (exception != null) {
                uploadEntity.setErrorMessage(exception.getMessage());
            }
            task.setParseContentException(exception);
        } catch (final ClientProtocolException exception) {
            Log.e(typeSaving, "client protocol", exception);
            if (exception != null) {
                uploadEntity.setErrorMessage(exception.getMessage());
            }
            task.setOtherError(exception);
        } catch (IOException exception) {
            Log.e(typeSaving, "io exc", exception);
            if (exception != null) {
                uploadEntity.setErrorMessage(exception.toString());
            }
            task.setOtherError(exception);
        } finally {
            // Closes the reader and shuts down the upload client whatever the outcome; a close
            // failure only overwrites the entity's error message.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException exception) {
                    if (exception != null) {
                        uploadEntity.setErrorMessage(exception.getLocalizedMessage());
                    }
                    exception.printStackTrace();
                }
            }
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
            Log.d(typeSaving, "all data nulled");
        }
        // Every path that reaches here returns null.
        return id;
    }


    /**
     * Callbacks around each upload: onBeforeUpdate runs before the upload server is requested, and
     * onUploadFinished runs after the save call with its JSON and again from load with null.
     * onMultiFinished runs when a batch ends without a dialog to send to.
     */
    public interface IUploadPhotoDelegate {

        public void onBeforeUpdate(VkUploadEntity entity) throws IOException;

        public void onUploadFinished(JSONObject jsonResponse, VkUploadEntity uploadEntity) throws InvalidStatusException, InternetConnectionException;

        /**
         * Receives the full processed list before its entries are removed; a status or JSON
         * failure here leaves them all cached.
         */
        public void onMultiFinished(List<VkUploadEntity> uploadEntities) throws InvalidStatusException, JSONException, InternetConnectionException;
    }

    /**
     * File URIs return their path directly; others are looked up through the media store's data
     * column, with null when the query gives no cursor, no such column or no row.
     */
    public static String getRealPathFromURI(Context ctx, Uri contentUri) {
        if (contentUri.toString().startsWith("file")) {
            return contentUri.getPath();
        }
        String[] proj = {MediaStore.Images.Media.DATA};
        ContentResolver contentResolver = ctx.getContentResolver();
        Cursor cursor = contentResolver.query(contentUri, proj, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            String result = null;
            if (column_index != -1 && cursor.moveToFirst()) {
                result = cursor.getString(column_index);
            }
            // The cursor is closed on both the found and the not-found path.
            cursor.close();
            return result;
        }
        return null;
    }

    /**
     * Loads the executor class by name and creates it through its no-argument constructor; any
     * exception, such as ClassNotFoundException, leaves the result null.
     */
    @Override
    protected IExecute<HttpClient> getExecutor() {
        IExecute execute = null;
        try {
            Class<?> classTaskExecute = Class.forName("by.eltafen.android.vk.support.TaskExecute");
            execute = (IExecute) classTaskExecute.newInstance();
        } catch (Exception e) {
            //skip exception
        }
        return execute;
    }
}
