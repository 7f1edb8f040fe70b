/*
 * Links a three-page pager of a user's photos (all photos, profile photos, albums) to three filter
 * buttons and keeps the selected button and the current page in step in both directions. Each page
 * fragment gets the current UserItem under "ITEM". setUserItem rebuilds the adapter so the pages
 * are recreated for a new user.
 */
package by.eltafen.android.vkinlens.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import by.eltafen.android.common.ui.UiUtil;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.XActivity;
import by.eltafen.android.vkinlens.fragments.AlbumsFragment;
import by.eltafen.android.vkinlens.fragments.AllPhotosFragment;
import by.eltafen.android.vkinlens.fragments.ProfilePhotosFragment;

public class UserDetailViewController implements View.OnClickListener, ViewPager.OnPageChangeListener {

	private View root;

	private UserItem item;

	private ViewPager mViewPager;
	
	private FragmentStatePagerAdapter viewPagerAdapter;
	
	private View currentSelectedView;
	
	private FragmentActivity mActivity;


	/**
	 * The pager gets 20dp side padding on large layouts. filterAll starts selected to match page
	 * 0.
	 */
	public UserDetailViewController(XActivity activity, View root, UserItem item) {
		this.root = root;
		this.item = item;
		this.mActivity = activity;
		mViewPager = (ViewPager) root.findViewById(R.id.userTabPager);
		mViewPager.setOffscreenPageLimit(2);
		setAdapter(activity);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setCurrentItem(0);
		if (activity.isLarge()) {
			mViewPager.setPadding(UiUtil.getDp(activity, 20), 0, UiUtil.getDp(activity, 20), 0);
		}
		
		root.findViewById(R.id.filterAlbums).setOnClickListener(this);
		root.findViewById(R.id.filterProfile).setOnClickListener(this);
		currentSelectedView = root.findViewById(R.id.filterAll);
		currentSelectedView.setSelected(true);
		currentSelectedView.setOnClickListener(this);
	}
	
	/**
	 * Maps positions 0, 1 and 2 to all, profile and albums, the same order used by onClick and
	 * onPageSelected.
	 */
	public void setAdapter(FragmentActivity activity) {
		viewPagerAdapter = new FragmentStatePagerAdapter(activity.getSupportFragmentManager()) {
			
			@Override
			public int getCount() {
				return 3;
			}
			
			@Override
			public Fragment getItem(int position) {
				Fragment fragment = null;
				if (position == 0) {
					fragment = new AllPhotosFragment();
				} else if (position == 1) {
					fragment = new ProfilePhotosFragment();
				} else if (position == 2) {
					fragment = new AlbumsFragment();
				}
				Bundle bundle = new Bundle();
				bundle.putParcelable("ITEM", item);
				fragment.setArguments(bundle);
				return fragment;
			}
		};
		mViewPager.setAdapter(viewPagerAdapter);
	}

	/**
	 * Compares by identity, so passing the same object does nothing. Otherwise it returns to page
	 * 0 and builds a fresh adapter with the new user.
	 */
	public void setUserItem(UserItem userItem) {
		if (item != userItem) {
			this.item = userItem;
			mViewPager.setCurrentItem(0);
			if (viewPagerAdapter != null) {
				viewPagerAdapter = null;
				setAdapter(mActivity);
			}
		}
	}

	

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int index) {
		currentSelectedView.setSelected(false);
		switch (index) {
		case 0:
			currentSelectedView = root.findViewById(R.id.filterAll);
			break;
		case 1:
			currentSelectedView = root.findViewById(R.id.filterProfile);
			break;
		case 2:
			currentSelectedView = root.findViewById(R.id.filterAlbums);
			break;
		default:
			break;
		}
		currentSelectedView.setSelected(true);
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		currentSelectedView.setSelected(false);
		view.setSelected(true);
		currentSelectedView = view;
		switch (viewId) {
		case R.id.filterAll:
			mViewPager.setCurrentItem(0);
			break;
		case R.id.filterProfile:
			mViewPager.setCurrentItem(1);
			break;
		case R.id.filterAlbums:
			mViewPager.setCurrentItem(2);
			break;
		default:
			break;
		}
	}

}
