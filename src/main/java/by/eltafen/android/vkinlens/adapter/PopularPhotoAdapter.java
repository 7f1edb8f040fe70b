/*
 * Shows photos in a grid whose cell width comes from the display width, with 3 columns normally
 * and 6 when isLarge.
 */
package by.eltafen.android.vkinlens.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import by.eltafen.android.common.adapter.AbstractAdapter;
import by.eltafen.android.common.ui.UiUtil;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;

import com.google.android.imageloader.ImageLoader;

import java.util.List;

/**
 * Popular Photo Adapter
 *
 */
public class PopularPhotoAdapter extends AbstractAdapter<PhotoItem> {

    private int width = 0;
    private int padding;

    public PopularPhotoAdapter(boolean isLarge, Context c, int displayWidth, List<PhotoItem> src) {
        super(c, R.layout.popular_item, src);
        // Padding is assigned before setWidth, which uses it.
        padding = UiUtil.getDp(c, 8);
        setWidth(displayWidth, isLarge);
    }


    @Override
    public void init(View convertView, PhotoItem item) {
        initImage(convertView, item, R.id.image);
    }

    public void initImage(View convertView, PhotoItem item, int imageRes) {
        ImageView imageView = (ImageView) convertView.findViewById(imageRes);
        imageView.setTag(item);
        imageView.setLayoutParams(item.getGridLayoutParams(width));
        String src = item.getSrc();
        ImageLoader.get(getContext()).bind(this, imageView, src);
    }

    public void setWidth(int displayWidth, boolean isLarge) {
        Log.d("conf", "aw" + displayWidth);
        int col = 3;
        if (isLarge) {
            col = 6;
        }
        // With 1080 px, 24 px padding and 3 columns: (1080 - 96) / 3 = 328 px. The first call from
        // the constructor, while width is still 0, only stores the value; later calls also refresh
        // the list.
        if (width == 0) {
            width = (displayWidth - padding * 4) / col;
        } else {
            this.width = (displayWidth - padding * 4) / col;
            notifyDataSetChanged();
        }
    }
}
