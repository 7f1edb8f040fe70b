/*
 * Binds news feed rows: a large photo sized to the list width, like state and count, creation
 * date, comment count or a short comments preview, and an author header. A comment load is
 * requested through TaskManager on every bind, and while it runs the row shows a loading indicator
 * instead of comment controls. setWidth recalculates the content width and refreshes the list.
 */
package by.eltafen.android.vkinlens.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import by.eltafen.android.common.adapter.AbstractAdapterWithViewHolder;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.ui.UiUtil;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.task.TaskManager;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;

import com.google.android.imageloader.ImageLoader;

import java.util.List;

/**
 * News Photo Adapter
 *
 */
public class NewsPhotoAdapter extends AbstractAdapterWithViewHolder<PhotoItem> {

    private int width;
    private int padding;

    public NewsPhotoAdapter(Context c, int displayWidth, List<PhotoItem> src) {
        super(c, R.layout.news_item, src);
        // padding must be set before setWidth, which subtracts it twice.
        padding = UiUtil.getDp(c, 8);
        setWidth(displayWidth);

    }

    @Override
    public void init(ViewHolder convertView, PhotoItem item) {
        final ImageView likeView = (ImageView) convertView.findViewById(R.id.like);
        // The PhotoItem is stored as the tag of the like and comments views, so the code handling
        // them can tell which photo they belong to.
        likeView.setTag(item);
        final View commentsView = convertView.findViewById(R.id.comments);
        commentsView.setTag(item);

        View commentsCount = convertView.findViewById(R.id.commentCount);

        // The context must implement ICommonTaskDelegate or the cast throws. A true result means a
        // load is running for this item: the comments button is hidden but keeps its space, and
        // the short preview is removed.
        if (TaskManager.getInstance().loadComments(this, (ICommonTaskDelegate) getContext(), item)) {
            commentsView.setVisibility(View.INVISIBLE);
            convertView.findViewById(R.id.commentLoading).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.shortComments).setVisibility(View.GONE);
        } else {
            convertView.findViewById(R.id.commentLoading).setVisibility(View.GONE);
            int count = item.getCommentCount();
            // The container follows the item's visible flag on every bind, so a recycled row shows
            // it only for an item whose comments opened.
            LinearLayout lineLayout = (LinearLayout) convertView.findViewById(R.id.commentsContainer);
            lineLayout.setVisibility(item.isCommentsVisible() ? View.VISIBLE : View.GONE);
            // Closed comments hide the count and the button with INVISIBLE, so the row keeps its
            // shape.
            if (item.isCommentsClosed()) {
                commentsCount.setVisibility(View.INVISIBLE);
                commentsView.setVisibility(View.INVISIBLE);
            } else {
                commentsView.setVisibility(View.VISIBLE);
                commentsCount.setVisibility(View.VISIBLE);
                ((TextView) commentsCount).setText(String.valueOf(count));
                if (item.getShortComments() != null) {
                    convertView.findViewById(R.id.shortComments).setVisibility(View.VISIBLE);
                    ((TextView) convertView.findViewById(R.id.shortComments)).setText(item.getShortComments(), TextView.BufferType.SPANNABLE);
                } else {
                    convertView.findViewById(R.id.shortComments).setVisibility(View.GONE);
                    ((TextView) convertView.findViewById(R.id.shortComments)).setText("");
                }
            }

        }
        convertView.findViewById(R.id.likeCount).setVisibility(View.VISIBLE);

        // The icon is set on every bind, so a recycled row reflects this item's like state.
        if (item.isLiked()) {
            likeView.setImageResource(R.drawable.liked);
        } else {
            likeView.setImageResource(R.drawable.like);

        }
        ((TextView) convertView.findViewById(R.id.likeCount)).setText(String.valueOf(item.getLikeCount()));
        ((TextView) convertView.findViewById(R.id.date)).setText(item.getCreatedAsString());
        initImage(convertView, item, R.id.image);

        UserItem userItem = item.getUser();
        View userContainer = convertView.findViewById(R.id.userContainer);
        userContainer.setTag(userItem);
        // Name and icon are filled only for another user's photo, and an empty photo URL clears
        // the icon so no old avatar remains. The header shows only on an item flagged
        // getFirstForCurrentUser.
        if (userItem != null && !userItem.getCurrent()) {
            ((TextView) convertView.findViewById(R.id.userName)).setText(userItem.getFirstName() + " " + userItem.getLastName());
            ImageView userImageView = (ImageView) convertView.findViewById(R.id.userIcon);
            String photo = userItem.getPhoto();
            if (StringUtil.isEmpty(photo)) {
                userImageView.setImageBitmap(null);
            } else {
                ImageLoader.get(getContext()).bind(this, userImageView, photo);
            }
            if (item.getFirstForCurrentUser()) {
                userContainer.setVisibility(View.VISIBLE);
            } else {
                userContainer.setVisibility(View.GONE);
            }
        } else {
            // For the current user or no user the header never shows, but on the flagged item it
            // stays INVISIBLE so its space is kept.
            if (item.getFirstForCurrentUser()) {
                userContainer.setVisibility(View.INVISIBLE);
            } else {
                userContainer.setVisibility(View.GONE);
            }
        }
    }

    public void initImage(ViewHolder convertView, PhotoItem item, int imageRes) {
        ImageView imageView = (ImageView) convertView.findViewById(imageRes);
        imageView.setTag(item);
        // The layout params come from the item for the current content width, so a later setWidth
        // takes effect on the next bind.
        RelativeLayout.LayoutParams layoutParams = item.getListLayoutParams(width);
        imageView.setLayoutParams(layoutParams);
        String src = item.getSrcBig();
        ImageLoader.get(getContext()).bind(this, imageView, src);
    }

    public void setWidth(int displayWidth) {
        // With a 1080 px display and 24 px padding, images get 1080 - 48 = 1032 px; the refresh
        // rebinds rows at that width.
        this.width = displayWidth - padding * 2;
        notifyDataSetChanged();
    }
}
