/*
 * Fills each list row for one upload entry from its state. The file name comes from the uri's last
 * path segment. The state picks a status icon or a progress percentage, and an error state also
 * shows the error text and the delete control. The thumbnail comes from the entry's uri or, when
 * there is none, from the photo uri of its EffectConfig. A reused row view can hold an earlier
 * item's settings, so each branch sets every view's visibility again.
 */
package by.eltafen.android.vkinlens.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import by.eltafen.android.common.adapter.AbstractAdapterWithViewHolder;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.vk.bo.EffectConfig;

import com.google.android.imageloader.ImageLoader;

import java.util.List;

/**
 * Row binder for VkUploadEntity items, using the upload_entity_item_layout row.
 */
public class UploadEntityAdapter extends AbstractAdapterWithViewHolder<VkUploadEntity> {

    public UploadEntityAdapter(Context context, List<VkUploadEntity> entities) {
        super(context, R.layout.upload_entity_item_layout, entities);
    }

    @Override
    public void init(AbstractAdapterWithViewHolder<VkUploadEntity>.ViewHolder convertView, VkUploadEntity item) {
        TextView fileNameTextView = (TextView) convertView.findViewById(R.id.fileName);
        Uri uri = item.getUri();
        // An entry without a uri shows an empty name rather than failing.
        fileNameTextView.setText(uri != null ? uri.getLastPathSegment() : "");
        VkUploadEntity.StateUpload stateUpload = item.getStateUpload();
        ImageView statusIcon = (ImageView) convertView.findViewById(R.id.statusIcon);
        TextView percentTextView = (TextView) convertView.findViewById(R.id.percent);
        TextView fileTypeTextView = (TextView) convertView.findViewById(R.id.fileType);
        // The file type label is hidden first and shown only while an entry with no uri is
        // uploading, so a reused row never keeps the label.
        fileTypeTextView.setVisibility(View.INVISIBLE);
        if (stateUpload == VkUploadEntity.StateUpload.NOT_STARTED) {
            statusIcon.setVisibility(View.INVISIBLE);
            percentTextView.setVisibility(View.GONE);
        } else if (stateUpload == VkUploadEntity.StateUpload.UPLOADED) {
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.drawable.ic_ok);
            percentTextView.setVisibility(View.GONE);
        } else if (stateUpload == VkUploadEntity.StateUpload.ERROR) {
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.drawable.ic_error);
            percentTextView.setVisibility(View.GONE);
        } else if (stateUpload == VkUploadEntity.StateUpload.IN_PROGRESS) {
            statusIcon.setVisibility(View.GONE);
            percentTextView.setVisibility(View.VISIBLE);
            // A progress of 42 is shown as "42%".
            percentTextView.setText(item.getProgress() + "%");
            if (uri == null) {
                fileTypeTextView.setText(getContext().getString(R.string.uploading_effect));
                fileTypeTextView.setVisibility(View.VISIBLE);
            }
        }

        TextView errorMessageView = (TextView) convertView.findViewById(R.id.errorMessage);
        // The delete control gets the item as its tag in both branches, so a reused row never
        // carries the earlier row's item.
        if (stateUpload == VkUploadEntity.StateUpload.ERROR) {
            convertView.findViewById(R.id.delete).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.delete).setTag(item);
            String errorMessage = item.getErrorMessage();
            // A missing error message is shown as an empty text instead of null.
            if (errorMessage == null) {
                errorMessage = "";
            }
            errorMessageView.setText(errorMessage);
            errorMessageView.setVisibility(View.VISIBLE);
        } else {
            errorMessageView.setText("");
            errorMessageView.setVisibility(View.GONE);
            convertView.findViewById(R.id.delete).setVisibility(View.GONE);
            convertView.findViewById(R.id.delete).setTag(item);
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
        if (uri != null) {
            // A host equal to "http" gets no image, and the previous bitmap is cleared; a file uri
            // may have no host at all.
            if ("http".equals(uri.getHost())) {
                imageView.setImageBitmap(null);
            } else {
                // Any other uri is loaded through the shared ImageLoader, with this adapter passed
                // to bind.
                ImageLoader.get(getContext()).bind(this, imageView, uri);
            }
        } else {
            // An entry with no uri gets its thumbnail from the EffectConfig looked up with
            // MODEL_CREATOR; without one, the old bitmap is cleared.
            EffectConfig effectConfig = item.getCustomConfig(EffectConfig.MODEL_CREATOR);
            if (effectConfig != null) {
                ImageLoader.get(getContext()).bind(this, imageView, effectConfig.getPhotoUri());
            } else {
                imageView.setImageBitmap(null);
            }
        }
    }
}
