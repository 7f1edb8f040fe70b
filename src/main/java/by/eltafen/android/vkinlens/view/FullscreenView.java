/*
 * Shows a swipeable full-screen photo viewer with a top bar (title, icon, like and comment
 * counters), a comment input and per-photo comment fragments. init reads the photo list from the
 * launching Intent or from the VkClient timeline cache. initPager then attaches the adapter and a
 * page listener that keeps mCurrentIndex in step and calls updateAB to redraw the bar and comments
 * for the selected photo. In timeline mode the same listener appends further pages to the shared
 * mPhotos list as the user nears its end. Tapping an image toggles the chrome through the two
 * runnables; on large layouts these hide or show the right container instead of the top bar.
 */
package by.eltafen.android.vkinlens.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.XActivity;
import by.eltafen.android.vkinlens.XMainActivity;
import by.eltafen.android.vkinlens.fragments.PhotoInfoFragment;
import by.eltafen.android.vkinlens.task.TaskManager;
import by.eltafen.android.vkinlens.vk.VkClient;
import by.eltafen.android.vkinlens.vk.bo.PhotoAlbum;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;

import com.flurry.android.FlurryAgent;
import com.google.android.imageloader.ImageLoader;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.TouchViewPager;

import java.util.HashMap;
import java.util.List;

public class FullscreenView extends DelegateContainer {

	/**
	 * Photos shown by the pager. In timeline mode this is the list from getTimeline or a fetch
	 * callback, and continueLoading adds to it in place.
	 */
	private List<PhotoItem> mPhotos;
	
	/**
	 * When album or user is set, it supplies the title and icon, and updateAB shows an "n of m"
	 * subtitle instead of per-photo user info.
	 */
	private PhotoAlbum photoAlbum;
	
	private UserItem userItem;

	private ViewPager mViewPager;

	private ViewPagerAdapter viewPagerAdapter;

	private TextView abTitle;

	private TextView abSubTitle;

	private TextView abLikeCount;

	private TextView abCommentCount;

	private ImageView abIconView;

	/**
	 * Paging window for timeline requests. continueLoading advances offset by count before each
	 * request, e.g. count 50 and offset 0 ask next for offset 50.
	 */
	private int offset;

	private int count;

	ImageViewTouch mImage;
	/**
	 * Position of the photo on screen, kept in sync by onPageSelected and read by updateAB and
	 * showCommentInput.
	 */
	private int mCurrentIndex;
	
	private Handler handler = new Handler();
	
	/**
	 * Enters fullscreen: on small layouts slides the top bar up and hides the comment input; on
	 * large layouts slides the right container out if shown and reports fullscreen to
	 * XMainActivity.
	 */
	private Runnable fullScreenRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (!isLarge()) {
				View ab = findViewById(R.id.ab);
				ab.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pull_out_to_top));
				ab.setVisibility(View.GONE);
				hideCommentInput();
			} else {
				View fc = findViewById(R.id.rightContainer);
				if (fc.getVisibility() == View.VISIBLE) {
					fc.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.push_out_to_right));
					fc.setVisibility(View.GONE);
				}
				if (getActivity() instanceof XMainActivity)
					((XMainActivity)getActivity()).onFullscreen(true);
			}
		}
	};
	
	/**
	 * Reverse of fullScreenRunnable: brings back the right container or the top bar, and on small
	 * layouts also the comment input.
	 */
	private Runnable hideFullScreenRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (isLarge()) {
				View fc = findViewById(R.id.rightContainer);
				if (fc.getVisibility() != View.VISIBLE) {
					fc.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pull_in_from_right));
					fc.setVisibility(View.VISIBLE);
				}
				if (getActivity() instanceof XMainActivity)
					((XMainActivity)getActivity()).onFullscreen(false);
			} else {
				View ab = findViewById(R.id.ab);
				ab.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pull_in_from_top));
				ab.setVisibility(View.VISIBLE);
				showCommentInput();
			}
		}
	};
	
	public FullscreenView(Context context) {
		super(context);
	}
	
	public FullscreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Animates only when the input is visible, so repeated calls do not replay the animation.
	 */
	public void hideCommentInput() {
		View fc = findViewById(R.id.commentInputContainer);
		if (fc.getVisibility() == View.VISIBLE) {
			fc.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pull_out_to_bottom));
			fc.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reads the current photo, so mPhotos must be loaded. The input is offered only for photos
	 * that have a pid.
	 */
	public void showCommentInput() {
		PhotoItem photoItem = mPhotos.get(mCurrentIndex);
		if (photoItem.getPid() != null) {
			View fc = findViewById(R.id.commentInputContainer);
			if (fc.getVisibility() != View.VISIBLE) {
				fc.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pull_in_from_bottom));
				fc.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public int getLayout() {
		return R.layout.images_viewer;
	}

	@Override
	public void init() {
		if (isLarge()) {
			findViewById(R.id.comments).setVisibility(View.GONE);
		}
		Intent intent = getIntent();
		// The comments toggle starts selected, so refreshComments shows the comment fragment for
		// each page on small layouts.
		findViewById(R.id.comments).setSelected(true);
		// Defaults to the first photo; a timeline request defaults to 50 items from offset 0.
		mCurrentIndex = intent.getIntExtra("index", 0);
		boolean isTimeline = isTimeline(intent);
		if (isTimeline) {
			count = intent.getIntExtra("count", 50);
			offset = intent.getIntExtra("offset", 0);
			mPhotos = VkClient.getInstance().getTimeline();
		} else {
			mPhotos = intent.getParcelableArrayListExtra("photos");
		}
		
		
		
		mImage = (ImageViewTouch) findViewById(R.id.image);
		photoAlbum = getIntent().getParcelableExtra("album");
		userItem = getIntent().getParcelableExtra("user");
		abTitle = (TextView) findViewById(R.id.title);
		abCommentCount = (TextView) findViewById(R.id.commentCount);
		abLikeCount = (TextView) findViewById(R.id.likeCount);
		abIconView = (ImageView) findViewById(R.id.icon);
		// An album takes precedence over a user for the bar title and icon; the album title is
		// decoded from HTML.
		if (photoAlbum!= null) {
			abTitle.setText(Html.fromHtml(photoAlbum.getTitle()), TextView.BufferType.SPANNABLE);
			ImageLoader.get(getContext()).bind(abIconView, photoAlbum.getThumbSrc(), null);
		} else if (userItem != null) {
			abTitle.setText(userItem.getFirstName() + " " + userItem.getLastName());
			ImageLoader.get(getContext()).bind(abIconView, userItem.getPhoto(), null);
		}
		abSubTitle = (TextView) findViewById(R.id.subTitle);
		
		mViewPager = (ViewPager) findViewById(R.id.tabPager);
		// Keeps two pages on each side alive, so neighbouring images stay bound while swiping.
		mViewPager.setOffscreenPageLimit(2);
		if (mPhotos != null && !mPhotos.isEmpty()) {
			initPager();
		} else {
			if (isTimeline) {
				// The timeline is fetched only when nothing is cached. The pager is built in the
				// callback, so until then mPhotos is null (the empty cached list would clamp the
				// index below to -1).
				mPhotos = null;
				VkClient.getInstance().executeTimeline(this, true, "", count, offset, false, new ISuccess<List<PhotoItem>>() {
					@Override
					public void success(List<PhotoItem> object) {
						mPhotos = object;
						if (mPhotos != null) {
							initPager();
						}
					}
				});
			}
		}
		// Clamps an index passed past the end to the last photo. An empty list would give -1, which
		// updateAB does not reject; the timeline loading above keeps mPhotos null, so this runs
		// before the callback and does not clamp.
		if (mPhotos != null && mCurrentIndex > mPhotos.size() - 1) {
			mCurrentIndex = mPhotos.size() - 1;
		}
	}

	/**
	 * Timeline mode is either requested by the "timeline" extra or implied by hosting in
	 * XMainActivity.
	 */
	private boolean isTimeline(Intent intent) {
		return intent.getBooleanExtra("timeline", false) || getActivity() instanceof XMainActivity;
	}
	
	/**
	 * Needs mPhotos set, because the adapter count and setCurrentItem read it. The listener is
	 * attached after setCurrentItem, so the initial page fires no onPageSelected; the
	 * updateAB(true) at the end fills the bar for it instead.
	 */
	protected void initPager() {
		viewPagerAdapter = new ViewPagerAdapter();
		mViewPager.setAdapter(viewPagerAdapter);
		mViewPager.setCurrentItem(mCurrentIndex);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			// isLoading stops overlapping requests; countEmptyResult caps retries after empty
			// pages at 6 for the life of this listener.
			private boolean isLoading = false;
			private int countEmptyResult = 0;
			
			@Override
			public void onPageSelected(int position) {
				mCurrentIndex = position;
				updateAB(false);
				if (isTimeline(getIntent())) {
					// Prefetches when fewer than 5 photos remain, e.g. size 50 and position 46
					// gives 4, so the next page loads.
					if (mPhotos.size() - position < 5) {
						if (!isLoading && countEmptyResult < 6) {
							continueLoading();
						}
					}
				}
			}
			
			// User of the last appended photo. Starting null marks the first appended photo as the
			// first of its user's run.
			UserItem lastUser;

			public void continueLoading() {
				isLoading = true;
				offset += count;
				VkClient.getInstance().executeTimeline(FullscreenView.this, false, "", count, offset, false, new ISuccess<List<PhotoItem>>() {
					@Override
					public void success(List<PhotoItem> result) {
						for (PhotoItem photoItem : result) {
							// Duplicates already in the list are skipped; a photo with no user
							// keeps its flag and leaves lastUser unchanged.
							if (!mPhotos.contains(photoItem)) {
								if (lastUser == null) {
									lastUser = photoItem.getUser();
									photoItem.setFirstForCurrentUser(true);
								} else if (photoItem.getUser() != null) {
									if (lastUser.getUid().equals(photoItem.getUser().getUid())) {
										photoItem.setFirstForCurrentUser(false);
									} else {
										lastUser = photoItem.getUser();
										photoItem.setFirstForCurrentUser(true);
									}
								}
								mPhotos.add(photoItem);
							}
						}
						// Tells the pager its count grew, so the new photos become swipeable.
						viewPagerAdapter.notifyDataSetChanged();
						isLoading = false;
						// an empty page triggers the next one, a limited number of times
						if (result == null || result.isEmpty()) {
							if (countEmptyResult < 6) {
								++countEmptyResult;
								// The retry is posted to the UI thread rather than called directly
								// from the callback.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										continueLoading();
									}
								});
							}
						}
					}
				});
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		updateAB(true);
	}
	
	
	private class ViewPagerAdapter extends PagerAdapter {
		
		@Override  
	    public Object instantiateItem(View collection, final int position) {  
			final View pageView = View.inflate(getContext(), R.layout.image_view_touch, null);
			pageView.setTag(position);
			pageView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
			final ImageViewTouch imageView = (ImageViewTouch)pageView.findViewById(R.id.image);
			imageView.setTouchViewPager((TouchViewPager)mViewPager);
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// On large layouts a tap hides the right container when it is shown and
					// otherwise shows it; on small layouts it toggles the top bar.
					View ab = findViewById(R.id.ab);
					if (isLarge() || ab.getVisibility() != View.VISIBLE) {
						if (isLarge()) {
							View rightContainer = findViewById(R.id.rightContainer);
							if (rightContainer.getVisibility() == View.VISIBLE) {
								handler.removeCallbacks(fullScreenRunnable);
								fullScreenRunnable.run();
								return;
							}
						}
						hideFullScreenRunnable.run();
					} else {
						handler.removeCallbacks(fullScreenRunnable);
						fullScreenRunnable.run();
					}
				}
			});
			imageView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (position < mPhotos.size()) {
						PhotoItem photoItem = mPhotos.get(position);
						ImageLoader.Callback callback = new ImageLoader.Callback() {
							
							@Override
							public void onImageLoaded(ImageView view, String url) {
								pageView.findViewById(R.id.loading).setVisibility(View.GONE);
								imageView.setVisibility(View.VISIBLE);
							}
							
							@Override
							public void onImageError(ImageView view, String url, Throwable error) {
								pageView.findViewById(R.id.loading).setVisibility(View.GONE);
							}
						};
						// A local uri is preferred. A remote URL gets a "fullscreen" parameter
						// joined with '&' or '?', e.g. "a.jpg" becomes "a.jpg?fullscreen" and
						// "a.jpg?x=1" becomes "a.jpg?x=1&fullscreen".
						if (photoItem.getLocalUri() != null) {
							ImageLoader.get(getContext()).bind(imageView, photoItem.getLocalUri(), callback);
						} else {
							String result = photoItem.getSrcXBig();
							if (result.contains("?")) {
								result = result + "&fullscreen";
							} else {
								result = result + "?fullscreen";
							}
							ImageLoader.get(getContext()).bind(imageView, result, callback);
						}
						
						View fc = pageView.findViewById(R.id.fragmentContainer);
						if (photoItem.getPid() == null) {
							fc.setVisibility(View.GONE);
						} else {
							fc.setVisibility(View.VISIBLE);
							// The pid becomes the container's id, which refreshComments then finds
							// with findViewById and fills with a fragment.
							fc.setId(photoItem.getPid().intValue());
							if (!isLarge()) {
								refreshComments(photoItem, true);
							}
						}
					}
				}
			}, 200);
			((ViewPager) collection).addView(pageView,0);
			return pageView;  
	    } 
		
		@Override  
	    public void destroyItem(View container, final int position, Object object) {
			View view = (View) object;
			ImageViewTouch imageView = ((ImageViewTouch)view.findViewById(R.id.image));
			ImageLoader.get(getContext()).unbind(imageView);
	        ((ViewPager) container).removeView(view);
	    }
		
		@Override
		public int getCount() {
			// Zero while mPhotos is null during the first timeline fetch, so the pager stays
			// empty.
			return mPhotos == null ? 0 : mPhotos.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public void finishUpdate(View arg0) {}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {}

		/**
		 * No pager state is saved, and restoreState ignores what it is given.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {}
		
	}
	
	
	private Intent getIntent() {
		return ((Activity)getContext()).getIntent();
	}

	/**
	 * On large layouts it always replaces the single side fragment tagged "comment_fragment_tag".
	 * On small layouts with comments selected, it replaces the fragment in the page's container
	 * (tagged by pid) when refresh is set or none exists, otherwise it shows the existing one.
	 * Nothing happens if that page's container is not attached yet.
	 */
	public void refreshComments(PhotoItem photoItem, boolean refresh) {
		if (isLarge()) {
			PhotoInfoFragment photoInfoFragment = new PhotoInfoFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelable("item", photoItem);
			photoInfoFragment.setArguments(bundle);
			getActivity().replaceFragment(R.id.commentsContainer, "comment_fragment_tag", photoInfoFragment, bundle);
		} else {
			if (findViewById(R.id.comments).isSelected()) {
				int fragmentContainerId = photoItem.getPid().intValue();
				if (findViewById(fragmentContainerId) != null) {
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					Fragment fragment = getSupportFragmentManager().findFragmentByTag(photoItem.getPid().toString());
					if (refresh || fragment == null) {
						PhotoInfoFragment photoInfoFragment = new PhotoInfoFragment();
						Bundle bundle = new Bundle();
						bundle.putParcelable("item", photoItem);
						photoInfoFragment.setArguments(bundle);
						transaction.setCustomAnimations(R.anim.pull_in_from_bottom, R.anim.pull_out_to_bottom);
						transaction.replace(fragmentContainerId, photoInfoFragment, photoItem.getPid().toString());
					} else {
						transaction.show(fragment);
					}
					try {
						transaction.commit();
					} catch (Exception e) {
					}
				}
			} else {
				// With comments deselected, any fragment for this photo is removed with the
				// closing animation.
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(photoItem.getPid().toString());
				if (fragment != null) {
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.setCustomAnimations(R.anim.pull_in_from_bottom, R.anim.pull_out_to_bottom);
					transaction.remove(fragment);
					transaction.commit();
				}
			}
		}
	}
	
	private FragmentManager getSupportFragmentManager() {
		return getActivity().getSupportFragmentManager();
	}
	
	private XActivity getActivity() {
		return ((XActivity)getContext());
	}

	/**
	 * In album or user mode the subtitle is index+1 of size, e.g. index 2 of 10 photos gives 3 and
	 * 10 to photos_count_pattern. In timeline mode the title and icon come from the photo's user.
	 */
	public void updateAB(boolean refresh) {
		// Does nothing for an index past the end. A null mPhotos, or -1 from an empty list, throws.
		if (mCurrentIndex <= mPhotos.size() - 1) {
			PhotoItem photoItem = mPhotos.get(mCurrentIndex);
			if (userItem != null || photoAlbum != null) {
				abSubTitle.setText(getContext().getString(R.string.photos_count_pattern, mCurrentIndex+1, mPhotos.size()));
			} else {
				UserItem user = photoItem.getUser();
				if (user != null) {
					abTitle.setText(user.getFirstName() + " " + user.getLastName());
					abSubTitle.setText(R.string.timeline);
					ImageLoader.get(getContext()).bind(abIconView, user.getPhoto(), null);
				}
			}
			// Photos without a pid hide the counters and clear the button tags, so onSendClick
			// sees a null item and sends nothing.
			if (photoItem.getPid() == null) {
				abCommentCount.setVisibility(View.GONE);
				abLikeCount.setVisibility(View.GONE);
				hideCommentInput();
				findViewById(R.id.commentButton).setTag(null);
				findViewById(R.id.like).setTag(null);
				findViewById(R.id.comments).setTag(null);
			} else {
				View ab = findViewById(R.id.ab);
				// The input is shown again only while the bar is visible, so fullscreen mode stays
				// free of chrome.
				if (ab.getVisibility() == View.VISIBLE) {
					showCommentInput();
				}
				abCommentCount.setVisibility(View.VISIBLE);
				abLikeCount.setVisibility(View.VISIBLE);
				abCommentCount.setText(String.valueOf(photoItem.getCommentCount()));
				abLikeCount.setText(String.valueOf(photoItem.getLikeCount()));
				ImageView likeView = (ImageView) findViewById(R.id.like);
				// The like, comments and send buttons carry the current photo as their tag, which
				// their click handlers read.
				likeView.setTag(photoItem);
				findViewById(R.id.comments).setTag(photoItem);
				if (photoItem.isLiked()) {
					likeView.setImageResource(R.drawable.liked_panel);
				} else {
					likeView.setImageResource(R.drawable.like);
				}
				findViewById(R.id.commentButton).setTag(photoItem);
				refreshComments(photoItem, refresh);
			}
		}
	}
	
	/**
	 * Clears the input before checking it. Only a non-empty message for a tagged photo is sent. On
	 * success it logs the photo fields, marks the item for refresh in TaskManager and reloads its
	 * comments.
	 */
	public void onSendClick(View view) {
		EditText input = (EditText) findViewById(R.id.commentInput);
		String message = input.getText().toString();
		input.setText("");
		final PhotoItem item = (PhotoItem) view.getTag();
		if (!StringUtil.isEmpty(message) && item != null) {
			VkClient.getInstance().createPhotoComment(FullscreenView.this, false, item, message, new Runnable() {

				@Override
				public void run() {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("pid", String.valueOf(item.getPid()));
					map.put("created", String.valueOf(item.getCreated()));
					map.put("ownerId", String.valueOf(item.getOwnerId()));
					map.put("srcXXBig", String.valueOf(item.getSrcXXBig()));
					map.put("src", String.valueOf(item.getSrc()));
					map.put("srcBig", String.valueOf(item.getSrcBig()));
					map.put("srcXBig", String.valueOf(item.getSrcXBig()));
					FlurryAgent.logEvent("comment", map);
					TaskManager.getInstance().needToRefresh(item);
					refreshComments(item, true);
				}
				
			});
		}
	}	
	
	/**
	 * Flips the toggle that refreshComments reads, so one click shows the comment fragment and the
	 * next removes it.
	 */
	public void onCommentClick(View view) {
		view.setSelected(!view.isSelected());
		PhotoItem photoItem = (PhotoItem) view.getTag();
		refreshComments(photoItem, true);
	}
}
