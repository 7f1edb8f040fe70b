/*
 * Loads the comments of the PhotoItem passed under the "item" argument, 30 at a time, and shows
 * them in a list that fades in. The first load also passes a Runnable that reveals the
 * commentsClosed view. If the first page comes back full, a Paginator is attached. Its nextPage
 * advances the shared offset by count, and its load requests the page at that offset and appends
 * the results.
 */
package by.eltafen.android.vkinlens.fragments;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import by.eltafen.android.common.adapter.Paginator;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.XLoadArrayListFragment;
import by.eltafen.android.vkinlens.adapter.CommentAdapter;
import by.eltafen.android.vkinlens.vk.VkClient;
import by.eltafen.android.vkinlens.vk.bo.Comment;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;

import java.util.List;

public class PhotoInfoFragment extends XLoadArrayListFragment<Comment>{

	@Override
    public int getFragmentLayout() {
        return R.layout.photo_info;
    }
	
	/**
	 * Start index of the comment page to request; it begins at 0 and grows only in nextPage.
	 */
	private int offset = 0;
	/**
	 * Page size, also used to decide whether more pages may exist.
	 */
	private int count = 30;
	
	@Override
	public void load() {
		// "this" is passed as the success handler, which ends in applyUI; the Runnable is the
		// extra callback that shows the comments-closed notice.
		VkClient.getInstance().getComments(this, (PhotoItem) getArguments().getParcelable("item"), count, offset, true, this, new Runnable() {
			
			@Override
			public void run() {
				final View view = PhotoInfoFragment.this.getView();
				// The fragment may have lost its view before the callback runs.
				if (view == null) {
					return;
				}
				view.findViewById(R.id.commentsClosed).setVisibility(View.VISIBLE);
			}
		});		
	}

	@Override
	public void applyUI(List<Comment> list) {
		final View view = PhotoInfoFragment.this.getView();
		if (view == null) {
			return;
		}
		// A large screen gets the comment_item layout; otherwise comment_item_black is used.
		final CommentAdapter commentAdapter = new CommentAdapter(getContext(), list, isLarge() ? R.layout.comment_item : R.layout.comment_item_black);
        getListView().setAdapter(commentAdapter);
		Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
		getListView().startAnimation(animation);
		// Only a full page suggests there is more: 30 of 30 attaches the Paginator, while 12 of 30
		// does not.
		if (list.size() == count) {
			new Paginator<Comment>(this, getListView(), commentAdapter) {

				@Override
				public void load(String nextPage) {
					// Reads the offset that nextPage advances; for example, after one advance it
					// asks for comments 30 to 59. The results are appended through updateAdapter.
					VkClient.getInstance().getComments(PhotoInfoFragment.this, (PhotoItem) PhotoInfoFragment.this.getArguments().getParcelable("item"), PhotoInfoFragment.this.count, PhotoInfoFragment.this.offset, false,
							new ISuccess<List<Comment>>() {

						@Override
						public void success(List<Comment> object) {
							updateAdapter(object);
						}
					}, null);
				}
				
				@Override
				public String nextPage() {
					// The returned string is not a real token; the paging position lives in
					// offset.
					PhotoInfoFragment.this.offset += PhotoInfoFragment.this.count;
					return "";
				}

				@Override
				public BaseModel.ICreator<Comment> getModelCreator() {
					return Comment.MODEL_CREATOR;
				}
			};
		}
		
	}
}
