/*
 * Binds album photos into a multi-column grid where a tap either opens the viewer or, when a
 * result is needed, toggles selection. Cell width comes from initWidth, which the base constructor
 * calls before this class's constructor body runs. Each bound cell is tagged with its PhotoItem so
 * the inherited click handlers can read it back.
 */
package by.eltafen.android.vkinlens.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import by.eltafen.android.common.ui.UiUtil;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.vk.bo.PhotoAlbum;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;

import com.google.android.imageloader.ImageLoader;

import java.util.List;

/**
 * Album Detail Adapter
 *
 */
public class AlbumDetailAdapter extends CommonSelectionAdapter {

    /**
     * Has no field initializer, so the value initWidth stores while the superclass constructor
     * runs is kept; an initializer would reset it after super() returns.
     */
    private int padding;
    private boolean needResult = false;

    public AlbumDetailAdapter(Context c, PhotoAlbum album, List<PhotoItem> src, int displayWidth, boolean isLarge, int col, boolean needResult) {
        super(c, R.layout.popular_item, album, src, displayWidth, isLarge, col);
        this.needResult = needResult;
    }

    public AlbumDetailAdapter(Context c, PhotoAlbum album, List<PhotoItem> src, int displayWidth, boolean isLarge, int col) {
        this(c, album, src, displayWidth, isLarge, col, false);
    }


    @Override
    public void init(View convertView, PhotoItem item) {
        convertView.setTag(item);
        initImage(convertView, item, R.id.image);
        if (item.isSelected()) {
            // Uses the same highlight colour as CommonSelectionAdapter.onLongClick, so a recycled
            // cell shows the item's current state.
            convertView.setBackgroundColor(0xFF6590B6);
        } else {
            convertView.setBackgroundColor(0);
        }
    }

    public void initImage(View convertView, PhotoItem item, int imageRes) {
        ImageView imageView = (ImageView) convertView.findViewById(imageRes);
        imageView.setTag(item);
        imageView.setLayoutParams(item.getGridLayoutParams(photoWidth));
        String src = item.getSrc();
        ImageLoader.get(getContext()).bind(this, imageView, src);
    }

    @Override
    public void initWidth(Context c, int width, boolean isLarge) {
        padding = UiUtil.getDp(c, 9);
        // With a width of 1080 px, 27 px padding and 3 columns, each photo is (1080 - 27) / 3 =
        // 351 px wide.
        photoWidth = (width - padding) / getCol();
    }

    @Override
    public void onClick(View view) {
        // In result mode a tap toggles selection through onLongClick instead of opening the
        // viewer.
        if (!needResult) {
            super.onClick(view);
        } else {
            super.onLongClick(view);
        }
    }
}
