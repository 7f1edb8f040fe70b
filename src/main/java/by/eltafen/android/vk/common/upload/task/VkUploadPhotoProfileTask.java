/*
 * Uploads an image as the signed-in user's VK profile photo, then returns that user's profile
 * record. If the uri is an http or https address, the image is first downloaded into the app's
 * cache directory. Next, an upload entity pointing at the profile upload-server and save endpoints
 * is passed to the inherited getUploadPhoto flow. After that, a signed users.get request for the
 * current uid is sent, and the first element of its response array becomes the task's result. JSON
 * or status failures are passed to setParseContentException, and the result is then null.
 */
package by.eltafen.android.vk.common.upload.task;

import android.net.Uri;

import by.eltafen.android.common.http.HttpClient;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.exception.InternetConnectionException;
import by.eltafen.android.common.http.exception.InvalidStatusException;
import by.eltafen.android.common.http.task.support.IExecute;
import by.eltafen.android.common.util.image.ImageManager;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class VkUploadPhotoProfileTask extends VkUploadMessageTask {


    /**
     * Format templates: in USER_GET, %1$s takes the uid list. In the send templates, %1$d is the
     * user or chat id, %2$s the message and %3$s the attachment.
     */
    public String USER_GET = "https://api.vkontakte.ru/method/users.get?fields=uid,first_name,last_name,photo,photo_big,online,photo_medium_rec&uids=%1$s";
    public String MESSAGES_SEND_USER_ATTACHS = "https://api.vkontakte.ru/method/messages.send?uid=%1$d&message=%2$s&attachment=%3$s";
    public String MESSAGES_SEND_CHAT_ATTACHS = "https://api.vkontakte.ru/method/messages.send?chat_id=%1$d&message=%2$s&attachment=%3$s";

    private Uri uri;

    public VkUploadPhotoProfileTask(Uri uri, ISuccess<JSONObject> success, ICommonTaskDelegate delegate) {
        super(success, delegate);
        this.uri = uri;
    }

    @Override
    public JSONObject load(HttpClient httpClient) throws InternetConnectionException {
        if (uri.toString().startsWith("https") || uri.toString().startsWith("http")) {
            downloadAvatar();
        }
        VkUploadEntity vkUploadPhoto = new VkUploadEntity();
        vkUploadPhoto.setUrlGetUploadServer("https://api.vkontakte.ru/method/photos.getProfileUploadServer");
        vkUploadPhoto.setUrlSave("https://api.vkontakte.ru/method/photos.saveProfilePhoto");
        vkUploadPhoto.setUri(uri);
        getUploadPhoto(this, getDelegate(), vkUploadPhoto, null);
        String signedProfileUrl = VkOAuthHelper.sign(String.format(USER_GET, VkOAuthHelper.getUid()));
        JSONObject result = null;
        try {
            // Any JSON or non-success status error is recorded on the task rather than thrown, and
            // result stays null.
            result = HttpClient.getInstance().loadJSONObject(signedProfileUrl).getJSONArray("response").getJSONObject(0);
        } catch (JSONException e) {
            setParseContentException(e);
        } catch (InvalidStatusException e) {
            setParseContentException(e);
        }
        return result;
    }

    @Override
    protected IExecute<HttpClient> getExecutor() {
        IExecute execute = null;
        try {
            // The executor class is looked up by name at runtime, and any exception while loading
            // or instantiating it leaves the returned value null.
            execute = (IExecute) Class.forName("by.eltafen.android.vk.support.TaskExecute").newInstance();
        } catch (Exception e) {
        }
        return execute;
    }

    private void downloadAvatar() {
        String absolutePath = getDelegate().getContext().getCacheDir().getAbsolutePath();
        try {
            Uri.parse(ImageManager.downloadImageToFile(absolutePath, uri.toString(), null));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
