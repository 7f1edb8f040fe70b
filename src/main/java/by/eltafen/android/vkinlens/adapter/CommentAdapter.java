/*
 * Shows each comment's spanned text in a row built from the layout the caller passes in, which
 * must contain a view with id comment.
 */
package by.eltafen.android.vkinlens.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import by.eltafen.android.common.adapter.AbstractAdapter;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.vk.bo.Comment;

import java.util.List;

/**
 * Comment Adapter
 *
 */
public class CommentAdapter extends AbstractAdapter<Comment> {

    public CommentAdapter(Context c, List<Comment> pList, int layout) {

        super(c, layout, pList);
    }

    @Override
    public void init(View convertView, Comment item) {
        TextView textView = (TextView) convertView.findViewById(R.id.comment);

        // SPANNABLE keeps the spans from getSpanned in the displayed text.
        textView.setText(item.getSpanned(), TextView.BufferType.SPANNABLE);

    }
}
