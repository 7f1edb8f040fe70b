/*
 * Hosts the main screen, where four tabbed fragments (timeline, popular, albums, friends) share
 * one container. Each tab click sets the action-bar title and the selected button, then calls
 * onTabChanged, which hides the other tagged fragments and shows or creates the requested one. On
 * large screens the popular and friends tabs hide the right-hand container, and the friends tab
 * shows a user detail pager that onUserChanged drives. A bound upload service is asked for its
 * error state on connect and on every resume, and that state toggles an error banner that opens
 * the uploads viewer. Tab switches and configuration changes are debounced through one shared
 * Handler runnable that tells the popular and timeline fragments to relayout.
 */
package by.eltafen.android.vkinlens;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import by.eltafen.android.common.util.Intents;
import by.eltafen.android.common.util.MarketingUtils;
import by.eltafen.android.vk.common.upload.ServiceBinder;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vkinlens.fragments.AlbumDetailFragment;
import by.eltafen.android.vkinlens.fragments.AlbumsFragment;
import by.eltafen.android.vkinlens.fragments.ContactsPagerFragment;
import by.eltafen.android.vkinlens.fragments.PopularFragment;
import by.eltafen.android.vkinlens.fragments.SyncDetailFragment;
import by.eltafen.android.vkinlens.fragments.TimelineFragment;
import by.eltafen.android.vkinlens.task.TaskManager;
import by.eltafen.android.vkinlens.view.UserDetailViewController;
import by.eltafen.android.vkinlens.vk.upload.UploadService;

import com.flurry.android.FlurryAgent;

@SuppressLint("NewApi")
public class MainActivity extends CommonPhotoActionActivity {

	/**
	 * Intent extra read by onNewIntent: 0, which is also the default when the extra is missing,
	 * selects the timeline tab, and any other value selects the popular tab.
	 */
	public static final String CURRENT_TAB = "CURRENT_TAB";
	
	public static final String TAB_TIMELINE = "timeline";
	public static final String TAB_ALBUMS = "albums";
	private static final String TAB_FRIEND = "friend";
	private static final String TAB_POPULAR = "popular";
	
	/**
	 * These are the tags onTabChanged hides when switching, so a fragment added under a tag that
	 * is not in this array would stay visible over the others.
	 */
	private static final String[] TAGS = new String[]{TAB_ALBUMS,TAB_FRIEND,TAB_TIMELINE,TAB_POPULAR};
	/**
	 * Fragment last shown in R.id.fragmentContainer; onTabChanged compares the requested fragment
	 * with it to skip re-showing the same tab.
	 */
	private Fragment currentFragment;
	/**
	 * Tab button currently marked selected; it is deselected before another button is selected.
	 */
	private View currentSelected;
	/**
	 * Null until the first tab click, so the timeline selection made in onCreate sees null and
	 * switches without animation.
	 */
	private String currentTab;
	/**
	 * Created lazily on the first onUserChanged, then reused for each later user.
	 */
	private UserDetailViewController userDetailViewController;

    /**
     * Set once the binding connects and null before then, so checkForAttachError does nothing
     * until the connection exists.
     */
    private UploadService mService;
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to a ServiceBinder wrapping the UploadService. The error check
            // runs here because the check in onResume may already have run while mService was
            // still null.
            mService = (UploadService) ((ServiceBinder) service).getService();
            checkForAttachError();
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);


        MarketingUtils.rateAndComment(this);
		MarketingUtils.checkVersionAndPromo(this, true, null);
		// Selects the timeline tab at start; because currentTab is still null, the switch is not
		// animated.
		onTimelineClick(findViewById(R.id.timelineBtn));

        Intent mServiceIntent = new Intent(this, UploadService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the binding is released in
        // onDestroy.
        bindService(mServiceIntent, mConnection, BIND_AUTO_CREATE);

        View attachErrorView = findViewById(R.id.attachError);
        attachErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this,UploadsViewerActivity.class);
                // Opens the uploads viewer in error mode.
                intent.putExtra("is_error",true);
                startActivity(intent);
            }
        });
    }

    /**
     * Shows the banner while the service reports an error and hides it otherwise; does nothing
     * before the service connects.
     */
    private void checkForAttachError() {
        if (mService != null) {
            View attachErrorView = findViewById(R.id.attachError);
            if (mService.isError()) {
                attachErrorView.setVisibility(View.VISIBLE);
            }else{
                attachErrorView.setVisibility(View.GONE);
            }
        }
    }

    public void onTimelineClick(View view) {
		((TextView)findViewById(R.id.abTitle)).setText(R.string.timeline);
		FlurryAgent.logEvent("onTimelineClick");
		if (currentSelected!=null) {
			currentSelected.setSelected(false);
		}
		currentSelected = view;
		view.setSelected(true);
		// The first selection, with currentTab null, switches without animation; later selections
		// animate.
		if (currentTab == null) {
			currentTab = TAB_TIMELINE;
			onTabChanged(TAB_TIMELINE, false);
		} else {
			currentTab = TAB_TIMELINE;
			onTabChanged(TAB_TIMELINE, true);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		int currentTab = intent.getIntExtra(CURRENT_TAB, 0);
		if (currentTab == 0) {
			onTimelineClick(findViewById(R.id.timelineBtn));
		} else {
			onPopularClick(findViewById(R.id.popularBtn));
		}
	}
	
	
	public void onPopularClick(View view) {
		((TextView)findViewById(R.id.abTitle)).setText(R.string.popular);
		FlurryAgent.logEvent("onPopularClick");
		if (currentSelected!=null) {
			currentSelected.setSelected(false);
		}
		currentSelected = view;
		view.setSelected(true);
		if (currentTab == null) {
			onTabChanged(TAB_POPULAR, false);
		} else {
			onTabChanged(TAB_POPULAR, true);
		}
		currentTab = TAB_POPULAR;
	}
	
	public void onAlbumsClick(View view) {
		((TextView)findViewById(R.id.abTitle)).setText(R.string.albums);
		FlurryAgent.logEvent("onAlbumsClick");
		if (currentSelected!=null) {
			currentSelected.setSelected(false);
		}
		currentSelected = view;
		view.setSelected(true);
		if (currentTab == null) {
			onTabChanged(TAB_ALBUMS, false);
		} else {
			onTabChanged(TAB_ALBUMS, true);
		}
		currentTab = TAB_ALBUMS;
	}

	public String getCurrentTab() {
		return currentTab;
	}

	@Override
	public void onFriendClick(View view) {
		// On a large screen a call with a null view goes to the superclass instead of switching
		// tabs; every other call needs a non-null view, because the view is marked selected.
		if (isLarge() && view == null) {
			super.onFriendClick(view);
		} else {
		
			((TextView)findViewById(R.id.abTitle)).setText(R.string.tab_friends);
			FlurryAgent.logEvent("onFriendsClick");
			if (currentSelected!=null) {
				currentSelected.setSelected(false);
			}
			currentSelected = view;
			view.setSelected(true);
			if (currentTab == null) {
				onTabChanged(TAB_FRIEND, false);
			} else {
				onTabChanged(TAB_FRIEND, true);
			}
			currentTab = TAB_FRIEND;
		}
	}
	
	/**
	 * The clicked view's tag must hold the UserItem to open; it is passed to UserActivity as ITEM.
	 */
	public void onUserClick(View view) {
		Intent intent = new Intent(getContext(), UserActivity.class);
		intent.putExtra("ITEM",(UserItem) view.getTag());
		getContext().startActivity(intent);
	}
	
	@Override
	protected void onLiked() {
		// After a like only the timeline fragment is refreshed, and only if it has already been
		// created.
		TimelineFragment fragment = (TimelineFragment) getSupportFragmentManager().findFragmentByTag(TAB_TIMELINE);
		if (fragment != null) {
			fragment.notifyAdapter();
		}
	}
	
	public void onAddUserClick(View view) {
		// Starts the external user search by its intent action; if no app handles it, a store page
		// opens instead.
		try {
			Intent intent = new Intent("by.eltafen.android.vktalk.SEARCH_USER");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Intents.openBrowser(this, "market://details?id=by.eltafen.android.vktalk");
		}
	}
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the tasks held by the shared TaskManager and releases the service binding made in
		// onCreate.
		TaskManager.getInstance().clear();
        unbindService(mConnection);
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // Rechecks the error state each time the screen returns, so the banner follows the
        // service's current state.
        checkForAttachError();
        TimelineFragment fragment = (TimelineFragment) getSupportFragmentManager().findFragmentByTag(TAB_TIMELINE);
		if (fragment != null) {
			fragment.notifyAdapter();
		}
	}

    /**
     * Switches the visible tab fragment. isAnimate adds a slide animation only on screens that are
     * not large.
     */
    protected void onTabChanged(String tag, boolean isAnimate) {
		View rightFragmentContainer = findViewById(R.id.rightFragmentContainer);
		View refUserDetailPager = findViewById(R.id.refUserDetailPager);
		// In the large layout, popular and friends take the full width and only friends shows the
		// user detail pager. For other tabs, or on small screens, the right container is shown
		// where the layout has one.
		if (isLarge() && (TAB_POPULAR.equals(tag) || TAB_FRIEND.equals(tag))) {
			rightFragmentContainer.setVisibility(View.GONE);
			if (TAB_FRIEND.equals(tag)) {
				findViewById(R.id.btnAddUser).setVisibility(View.VISIBLE);
				refUserDetailPager.setVisibility(View.VISIBLE);
			} else {
				refUserDetailPager.setVisibility(View.GONE);
			}
		} else {
			if (rightFragmentContainer != null) {
				rightFragmentContainer.setVisibility(View.VISIBLE);
			}
			if (refUserDetailPager != null) {
				refUserDetailPager.setVisibility(View.GONE);
			}
		}
		// If the tag's fragment is already the current one, the method returns here and skips both
		// the transaction and the button updates below.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
		if (fragment != null && fragment == currentFragment) {
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (isAnimate && !isLarge()) {
			transaction.setCustomAnimations(R.anim.pull_in_from_right, R.anim.push_out_to_right);
		}
		// Other tab fragments are hidden, not removed, so each keeps its state and is reused on a
		// later switch.
		for (String otherTag : TAGS) {
			if (!otherTag.equals(tag)) {
				Fragment f = getSupportFragmentManager().findFragmentByTag(otherTag);
				if (f != null) {
					transaction.hide(f);
				}
			}
		}
		currentFragment = fragment;
		// The first visit to a tab creates its fragment and adds it under the tag, and later
		// findFragmentByTag lookups depend on that tag.
		if (currentFragment == null) {
			if (TAB_TIMELINE.equals(tag)) {
				currentFragment = new TimelineFragment();
			} else if (TAB_POPULAR.equals(tag)) {
				currentFragment = new PopularFragment();
			} else if (TAB_ALBUMS.equals(tag)) {
				currentFragment = new AlbumsFragment();
			} else if (TAB_FRIEND.equals(tag)) {
				currentFragment = new ContactsPagerFragment();
			}
			transaction.add(R.id.fragmentContainer, currentFragment, tag);
        } else {
			
			transaction.show(currentFragment);
		}
		// commit would throw once the state has been saved, for example on a click after
		// onSaveInstanceState; the switch is committed anyway, so the tab and currentFragment
		// match what is shown.
		try {
			transaction.commitAllowingStateLoss();
		} catch (IllegalStateException e) {
			return;
		}
		
		// Action-bar buttons are reset and then enabled per tab: add-user for friends, add-album
		// and the check toggle for albums. Add-photo is always hidden here.
		findViewById(R.id.btnAddUser).setVisibility(View.GONE);
		findViewById(R.id.btnAddAlbum).setVisibility(View.GONE);
		View abCheck = findViewById(R.id.abCheck);
		if (abCheck != null) {
			if (TAB_ALBUMS.equals(tag)) {
				abCheck.setVisibility(View.VISIBLE);
			} else {
				abCheck.setVisibility(View.GONE);
			}
		}
		View abAddPhoto = findViewById(R.id.btnAddPhoto);
		if (abAddPhoto!=null) {
			abAddPhoto.setVisibility(View.GONE);
		}
		if (TAB_FRIEND.equals(tag)) {
			findViewById(R.id.btnAddUser).setVisibility(View.VISIBLE);
		} else if (TAB_ALBUMS.equals(tag)) {
			findViewById(R.id.btnAddAlbum).setVisibility(View.VISIBLE);
		}

		// Restarting the 300 ms callback replaces any pending one, so several quick switches lead
		// to a single orientationChanged call after the last switch.
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, 300);
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	//orientationChanged

	private Handler handler = new Handler();
	
	/**
	 * One debounced callback shared by tab switches and configuration changes.
	 */
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			orientationChanged();
		}
	};

	/**
	 * The 100 ms delay merges configuration callbacks that arrive close together into one
	 * relayout.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, 100);
	};
	
	/**
	 * Notifies the popular and timeline fragments that exist; any that have not been created are
	 * skipped.
	 */
	public void orientationChanged() {
		
		PopularFragment popularFragment = (PopularFragment) getSupportFragmentManager().findFragmentByTag(TAB_POPULAR);
		if (popularFragment != null) {
			popularFragment.onOrientationChanged();
		}
		TimelineFragment timelineFragment = (TimelineFragment) getSupportFragmentManager().findFragmentByTag(TAB_TIMELINE);
		if (timelineFragment != null) {
			timelineFragment.onOrientationChanged();
		}
	}

	/**
	 * The controller is bound to the refUserDetailPager view once; later calls only replace its
	 * user.
	 */
	public void onUserChanged(UserItem userItem) {
		if (userDetailViewController == null) {
			View root = findViewById(R.id.refUserDetailPager);
			userDetailViewController  = new UserDetailViewController(this, root, userItem);
		} else {
			userDetailViewController.setUserItem(userItem);	
		}
	}

    @Override
    public void syncAndAction(int action) {

    }

    /**
     * Toggles the check button and passes the new state to the fragment under the detail tag.
     * Anything under that tag that is not an AlbumDetailFragment is cast to SyncDetailFragment,
     * and the hint toast appears only when check mode turns on.
     */
    public void onCheckClick(View view) {
		view.setSelected(!view.isSelected());
		Fragment detailFragment = getSupportFragmentManager().findFragmentByTag(SyncAlbumDetailActivity.TAG_FRAGMENT_DETAIL);
		if (detailFragment != null) {
			if (detailFragment instanceof AlbumDetailFragment) {
				AlbumDetailFragment fragment = (AlbumDetailFragment) detailFragment;
				fragment.setCheckMode(view.isSelected());
			}else{
				SyncDetailFragment fragment = (SyncDetailFragment) detailFragment;
				fragment.setCheckMode(view.isSelected());
			}
			if (view.isSelected()) {
				Toast.makeText(this, R.string.select_photo, Toast.LENGTH_SHORT).show();
			}
		}
	}

}
