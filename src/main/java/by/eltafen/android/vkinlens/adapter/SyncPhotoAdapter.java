/*
 * Shows photos in rows of three cells grouped under date headers. Each row's item fills the first
 * cell and its sub-list fills the others. Every cell carries its PhotoItem as tag and uses this
 * adapter as click and long-click listener, so selection and opening the viewer run through
 * CommonSelectionAdapter. Cells also show a marker for photos without a pid and an optional
 * progress percentage.
 */
package by.eltafen.android.vkinlens.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import by.eltafen.android.common.ui.UiUtil;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.vk.bo.PhotoAlbum;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;

import com.google.android.imageloader.ImageLoader;

import java.util.List;

/**
 * Sync photo Adapter
 *
 */
public class SyncPhotoAdapter extends CommonSelectionAdapter {

    public SyncPhotoAdapter(Context c, PhotoAlbum photoAlbum, List<PhotoItem> src, int width, boolean isLarge) {
        super(c, R.layout.sync_item, photoAlbum, src, width, isLarge, 3);
    }

    /**
     * Binding is done in getView, so this override does nothing.
     */
    @Override
    public void init(View convertView, PhotoItem item) {
        // not use
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        PhotoItem item = getItem(position);
        TextView textView = (TextView) view.findViewById(R.id.date);
        View divView = view.findViewById(R.id.div);
        // A header shows for the first row and whenever a row's local date differs from the
        // previous row's; for dates A, A, B only rows 0 and 2 get one.
        if (position == 0) {
            textView.setText(item.getLocalDateAsString());
            textView.setVisibility(View.VISIBLE);
            divView.setVisibility(View.VISIBLE);
        } else {
            PhotoItem prevItem = getItem(position - 1);
            if (item.getLocalDateAsString().equals(prevItem.getLocalDateAsString())) {
                textView.setVisibility(View.GONE);
                divView.setVisibility(View.GONE);
            } else {
                textView.setText(item.getLocalDateAsString());
                textView.setVisibility(View.VISIBLE);
                divView.setVisibility(View.VISIBLE);
            }
        }
        ViewGroup group = (ViewGroup) view.findViewById(R.id.photoContainer);

        // Cells are inflated only when the row view is new; a recycled view already has three
        // children and reuses them.
        if (group.getChildCount() == 0) {
            for (int i = 0; i < 3; i++) {
                RelativeLayout syncView = (RelativeLayout) View.inflate(getContext(), R.layout.sync_photo_item, null);
                syncView.setLayoutParams(new LinearLayout.LayoutParams(photoWidth, photoWidth));
                group.addView(syncView);
            }
        }
        initImage(group.getChildAt(0), item);
        List<PhotoItem> list = item.getList();
        if (list != null) {
            // Index 0 fills the second cell and every later index writes the third, so with three
            // sub-items the third cell ends up showing the last one.
            for (int i = 0; i < list.size(); i++) {
                if (i == 0) {
                    initImage(group.getChildAt(1), list.get(i));
                } else {
                    initImage(group.getChildAt(2), list.get(i));
                }
            }
            // One sub-item hides the third cell, and no sub-list hides both extra cells; initImage
            // sets each bound cell VISIBLE again, undoing this on recycled rows.
            if (list.size() == 1) {
                group.getChildAt(2).setVisibility(View.GONE);
            }
        } else {
            group.getChildAt(1).setVisibility(View.GONE);
            group.getChildAt(2).setVisibility(View.GONE);
        }
        return view;
    }

    public void initImage(View convertView, PhotoItem item) {
        convertView.setOnLongClickListener(this);
        convertView.setOnClickListener(this);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.image);

        convertView.setVisibility(View.VISIBLE);
        imageView.setTag(item);
        convertView.setTag(item);

        if (item.isSelected()) {
            convertView.setBackgroundColor(0xFF6590B6);
        } else {
            convertView.setBackgroundColor(0);
        }

        String src = item.getSrc();
        // A local URI, when present, is loaded instead of the remote src.
        if (item.getLocalUri() != null) {
            ImageLoader.get(getContext()).bind(this, imageView, item.getLocalUri());
        } else {
            ImageLoader.get(getContext()).bind(this, imageView, src);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.percent);
        // The unsync marker shows only for photos without a pid.
        if (item.getPid() != null) {
            convertView.findViewById(R.id.unsync).setVisibility(View.GONE);
        } else {
            convertView.findViewById(R.id.unsync).setVisibility(View.VISIBLE);
        }
        Integer percent = item.getPercent();
        // The text is cleared when there is no percent, so a recycled cell shows no old value.
        if (percent != null) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(percent + "%");
        } else {
            textView.setVisibility(View.GONE);
            textView.setText("");
        }
    }

    @Override
    public void initWidth(Context c, int width, boolean isLarge) {
        int grid_col = 3;
        if (isLarge) {
            grid_col = 4;
        }

        // With a width of 1080 px, 12 dp as 36 px and 3 columns: (1080 - 36) / 3 = 348 px per
        // cell; isLarge divides by 4 instead.
        photoWidth = (width - UiUtil.getDp(c, 12)) / grid_col;
    }
}
