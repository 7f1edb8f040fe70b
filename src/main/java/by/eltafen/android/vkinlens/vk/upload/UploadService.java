/*
 * Prepares, finishes and posts VK photo uploads through a VkUploadMessageTask. Before each upload,
 * any attached effect configuration is rendered into a new JPEG on external storage, and the
 * entity is repointed to that file. After each upload, the photo is moved to its target album if
 * one is set. After a batch, photos marked for the wall are posted in groups. The upload task
 * drives these three callbacks, and applyEffect does the image work.
 */
package by.eltafen.android.vkinlens.vk.upload;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.exception.InternetConnectionException;
import by.eltafen.android.common.http.exception.InvalidStatusException;
import by.eltafen.android.common.http.task.CommonAsynkTask;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.vk.common.upload.CommonUploadService;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;
import by.eltafen.android.vk.common.upload.task.VkUploadMessageTask;
import by.eltafen.android.vk.contacts.content.bo.PhotoItem;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.UploadsViewerActivity;
import by.eltafen.android.vkinlens.photo.EffectFactory;
import by.eltafen.android.vkinlens.photo.MediaUtils;
import by.eltafen.android.vkinlens.photo.PhotoEffect;
import by.eltafen.android.vkinlens.photo.filter.IFilterApply;
import by.eltafen.android.vkinlens.vk.VkClient;
import by.eltafen.android.vkinlens.vk.bo.EffectConfig;

import com.google.android.imageloader.ImageLoader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends CommonUploadService {

    @Override
    public CommonAsynkTask createTask(ISuccess<JSONObject> success) {
        return new VkUploadMessageTask(success, this, new VkUploadMessageTask.IUploadPhotoDelegate() {
            @Override
            public void onBeforeUpdate(VkUploadEntity vkUploadEntity) throws IOException {
                // The entity carries the effect settings as a custom config parsed with
                // EffectConfig's model creator; null means no effect was chosen.
                EffectConfig effectConfig = vkUploadEntity.getCustomConfig(EffectConfig.MODEL_CREATOR);
                if (effectConfig != null) {
                    UploadService.this.applyEffect(vkUploadEntity, effectConfig);
                    // Clearing the config and saving the entity to the cache means a later pass
                    // over this entity, including one loaded from the cache, finds no config and
                    // uses the already rendered file.
                    vkUploadEntity.setCustomConfig(null);
                    ModelCacheManager.get(UploadService.this).putModel(vkUploadEntity);
                }
            }

            @Override
            public void onUploadFinished(JSONObject uploadedResponse, VkUploadEntity vkUploadEntity) throws InvalidStatusException, InternetConnectionException {
                try {
                    PhotoItem photoItem = vkUploadEntity.getPhotoItem();
                    // When the entity has no photo yet, this falls back to the upload reply and
                    // takes the first element of its "response" array.
                    if (photoItem == null && uploadedResponse != null){
                        photoItem = new PhotoItem(uploadedResponse.getJSONArray("response").getJSONObject(0));
                    }
                    if (photoItem != null) {
                        Long targetAlbum = vkUploadEntity.getTargetAlbum();
                        // With no target album, the photo stays where the upload put it.
                        if (targetAlbum != null) {
                            JSONObject jsonObject = VkClient.getInstance().movePhoto(photoItem.getPid(), targetAlbum, photoItem.getOwnerId());
                            Log.d("finished", uploadedResponse + " of move " + jsonObject.toString());
                        }
                    }

                } catch (JSONException e) {
                    // A malformed reply is only printed, so the move is skipped and no exception
                    // leaves this method.
                    e.printStackTrace();
                }
            }

            @Override
            public void onMultiFinished(List<VkUploadEntity> vkUploadEntities) throws InvalidStatusException, JSONException, InternetConnectionException {
                if (vkUploadEntities != null) {
                    // photos are posted to the wall in groups: a new post starts when the comment changes or 10 photos are collected
                    int wallCount = 0;
                    StringBuffer stringBuffer = new StringBuffer();
                    String previousText = "";
                    // Example: wall entities with comments a, a, b. At the b entity the text
                    // changes, so the two "a" photos are posted together, and the final flush
                    // posts the b photo alone. Twelve entities with the same comment post ten
                    // photos, then two. Entities not marked for the wall are skipped without
                    // ending the current group.
                    for (VkUploadEntity vkUploadEntity : vkUploadEntities) {
                        if (vkUploadEntity.isToWall()) {
                            String text = vkUploadEntity.getWallComment();
                            // A missing comment is treated as empty, so it matches other missing
                            // comments and the initial previousText.
                            if (text == null) {
                                text = "";
                            }
                            // The wallCount check stops the first wall entity, or the first one
                            // after a flush, from posting an empty group.
                            if (!previousText.equals(text) && wallCount != 0) {
                                VkClient.getInstance().toWall(stringBuffer.toString(), previousText);
                                stringBuffer.setLength(0);
                                wallCount = 0;
                            }
                            wallCount++;
                            if (stringBuffer.length() > 0) {
                                stringBuffer.append(",");
                            }
                            PhotoItem photoItem = vkUploadEntity.getPhotoItem();
                            // Each attachment is written as photo, owner id, underscore, photo id,
                            // and attachments are comma-separated within a group.
                            stringBuffer.append("photo" + photoItem.getOwnerId() + "_" + photoItem.getPid());
                            previousText = text;
                            if (wallCount == 10) {
                                VkClient.getInstance().toWall(stringBuffer.toString(), previousText);
                                stringBuffer.setLength(0);
                                wallCount = 0;
                            }
                        }
                    }
                    // Posts any remaining partial group with the comment its photos share.
                    if (stringBuffer.length() > 0) {
                        VkClient.getInstance().toWall(stringBuffer.toString(), previousText);
                    }

                }
            }
        });
    }


    /**
     * Loads the source image with the correct orientation, then applies the filter, the grain
     * overlay and the frame overlay in that order, so the frame is drawn last and sits on top. The
     * result is written as a quality-100 JPEG into a folder named after the app on external
     * storage, and the entity's URI is pointed at that file. An out-of-memory failure is rethrown
     * as IOException, so callers only deal with IOException.
     */
    protected void applyEffect(VkUploadEntity vkUploadEntity, EffectConfig customConfig) throws IOException {
        String photoURI = customConfig.getPhotoUri();
        PhotoEffect photoEffectModel = EffectFactory.getPhotoEffect(customConfig.getEffectId());
        // An unknown effect id leaves the filter null, and the image is not filtered.
        IFilterApply photofilter = null;
        if (photoEffectModel != null) {
            photofilter = photoEffectModel.getEffect();
        }
        Integer frame = customConfig.getFrame();
        // Frame and grain are drawable resource ids. A missing value becomes 0, which skips that
        // overlay.
        if (frame == null) {
            frame = 0;
        }
        Integer grain = customConfig.getGrain();
        if (grain == null) {
            grain = 0;
        }
        Bitmap currentBitmap = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        BufferedReader bufferedReader = null;
        try {
            currentBitmap = ImageLoader.getCorrectlyOrientedImage(this, Uri.parse(photoURI), 1.0, false, false);
            if (photofilter != null) {
                currentBitmap = photofilter.apply(currentBitmap, true, false);
            }
            if (grain != 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Setting inScaled to false decodes the overlay at its stored pixel size instead
                // of scaling it for screen density.
                options.inScaled = false;
                Bitmap grainBitmap = BitmapFactory.decodeResource(getResources(), grain, options);
                currentBitmap = MediaUtils.combineImages(currentBitmap, grainBitmap, true);
            }
            if (frame != 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                Bitmap frameBitmap = BitmapFactory.decodeResource(getResources(), frame, options);
                currentBitmap = MediaUtils.combineImages(currentBitmap, frameBitmap, true);
            }
            FileOutputStream fileOutputStream = null;
            try {
                String folderPath = Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name);
                File file = new File(folderPath);
                if (!file.exists()) {
                    // The result of mkdirs is ignored; if the folder cannot be created, the
                    // FileOutputStream below throws IOException.
                    file.mkdirs();
                }
                // The file is named from the current time in milliseconds, which keeps successive
                // renders apart.
                String pathOfFile = folderPath + File.separator + String.valueOf(System.currentTimeMillis()) + ".jpg";
                fileOutputStream = new FileOutputStream(pathOfFile);
                currentBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                // The URI is changed only after compress returns, so on failure the entity still
                // points at the original photo.
                vkUploadEntity.setUri(Uri.fromFile(new File(pathOfFile)));
            } catch (IOException e) {
                throw e;
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (Exception e) {

                }
            }
        } catch (IOException e) {
            throw e;
        } catch (OutOfMemoryError e) {
            // Requests a garbage collection before reporting the failure, so memory held by the
            // large bitmaps can be reclaimed.
            System.gc();
            throw new IOException("memory problem");
        } finally {
            // Passes the final bitmap to MediaUtils.clear on every path, because by now its pixels
            // are either saved or no longer needed.
            MediaUtils.clear(currentBitmap);
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * Supplies UploadsViewerActivity to the base service as its activity class.
     */
    @Override
    public Class<? extends Activity> getActivity() {
        return UploadsViewerActivity.class;
    }
}
