/*
 * Fills album rows with an HTML-rendered title, a photo count, a cover thumbnail, a selection
 * marker and up to five preview thumbnails, all loaded through ImageLoader. Rows are reused
 * through the view holder, so every visibility is set again on each bind.
 */
package by.eltafen.android.vkinlens.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import by.eltafen.android.common.adapter.AbstractAdapterWithViewHolder;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.vk.bo.PhotoAlbum;

import com.google.android.imageloader.ImageLoader;

import java.util.List;

/**
 * Albums Adapter
 *
 */
public class AlbumsAdapter extends AbstractAdapterWithViewHolder<PhotoAlbum> {

    public AlbumsAdapter(Context c, List<PhotoAlbum> src) {
        super(c, R.layout.album_item, src);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void init(ViewHolder holder, PhotoAlbum item) {
        ImageView imageView = (ImageView) holder.findViewById(R.id.image);
        TextView titleView = (TextView) holder.findViewById(R.id.title);
        // The title may contain HTML markup, so it is parsed into spanned text; the one-argument
        // fromHtml is why the deprecation warning is suppressed.
        titleView.setText(Html.fromHtml(item.getTitle()), TextView.BufferType.SPANNABLE);
        TextView countView = (TextView) holder.findViewById(R.id.count);
        countView.setText(getContext().getString(R.string.photos_count, item.getSize()));

        String src = item.getThumbSrc();
        ImageLoader.get(getContext()).bind(this, imageView, src);
        if (item.isSelected()) {
            holder.findViewById(R.id.selected).setVisibility(View.VISIBLE);
        } else {
            holder.findViewById(R.id.selected).setVisibility(View.INVISIBLE);
        }
        List<String> urlPreviews = item.getUrlPreviews();
        // All five preview slots are hidden first so a recycled row does not keep previews from
        // another album; only slots that receive a URL are shown again.
        holder.findViewById(R.id.prev1).setVisibility(View.INVISIBLE);
        holder.findViewById(R.id.prev2).setVisibility(View.INVISIBLE);
        holder.findViewById(R.id.prev3).setVisibility(View.INVISIBLE);
        holder.findViewById(R.id.prev4).setVisibility(View.INVISIBLE);
        holder.findViewById(R.id.prev5).setVisibility(View.INVISIBLE);
        if (urlPreviews != null) {
            // At most five previews are bound: with seven URLs, i runs from 0 to 4 and the rest
            // are ignored; with two URLs only prev1 and prev2 appear.
            for (int i = 0; i < urlPreviews.size() && i <= 4; i++) {
                String url = urlPreviews.get(i);
                // Each index from 0 to 4 has its own case, so id is always replaced before it is
                // used.
                int id = -1;
                switch (i) {
                    case 0:
                        id = R.id.prev1;
                        break;
                    case 1:
                        id = R.id.prev2;
                        break;
                    case 2:
                        id = R.id.prev3;
                        break;
                    case 3:
                        id = R.id.prev4;
                        break;
                    case 4:
                        id = R.id.prev5;
                        break;
                }
                ImageView imageViewThumb = (ImageView) holder.findViewById(id);
                imageViewThumb.setVisibility(View.VISIBLE);
                ImageLoader.get(getContext()).bind(this, imageViewThumb, url);
            }
        }
    }
}
