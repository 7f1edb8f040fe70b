/*
 * Shows a paged timeline of photo items in a pull-to-refresh list, with a header naming the user
 * of the topmost visible photo. load() asks for the first page, and applyUI builds the list, the
 * refresh handler, the scroll listener and the paginator around that page. The fields offset,
 * count, lastUser, currentUser and isRefreshing are shared by all of these callbacks. Each item is
 * flagged as the first of a run of consecutive photos from one user, and lastUser carries the
 * current run from the first page into later pages.
 */
package by.eltafen.android.vkinlens.fragments;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import by.eltafen.android.common.adapter.Paginator;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vkinlens.ImagesViewerActivity;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.XLoadArrayFragment;
import by.eltafen.android.vkinlens.adapter.NewsPhotoAdapter;
import by.eltafen.android.vkinlens.vk.VkClient;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;

import com.google.android.imageloader.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

public class TimelineFragment extends XLoadArrayFragment<PhotoItem> {

    /**
     * Start of the next page to request; nextPage advances it, the empty-page retry in applyUI
     * advances it, and a successful refresh resets it.
     */
    private int offset = 0;

    /**
     * Page size sent with every timeline request and used as the step for every offset change.
     */
    private int count = 40;

    /**
     * User of the most recent item marked first of a run; it is compared by uid against each new
     * item.
     */
    private UserItem lastUser;

    private Paginator paginator;

    private static final String NEWS_TYPE = "";

    private NewsPhotoAdapter newsPhotoAdapter;

    /**
     * User currently shown in the header and flagged current, or null before the first scroll.
     */
    private UserItem currentUser;

    /**
     * Set while a pull-to-refresh is in flight, so the scroll listener leaves the header alone at
     * the top of the list.
     */
    private boolean isRefreshing = false;

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_timeline;
    }

    @Override
    public void load() {
        // The fragment itself is the success callback for this first page request.
        VkClient.getInstance().executeTimeline(this, true, NEWS_TYPE, count, offset, false, this);
    }

    @Override
    public void applyUI(final List<PhotoItem> response) {
        getView().findViewById(R.id.listView).setVisibility(View.VISIBLE);
        // An empty or null first page does not build the list; instead the offset advances by one
        // page and the request repeats, up to six pages in all.
        if (response != null && !response.isEmpty()) {
            // Marks where each run of one user's photos begins. For users A, A, B the flags are
            // true, false, true. Items with no user are left unflagged and do not break the run.
            for (PhotoItem photoItem : response) {
                UserItem newsUser = photoItem.getUser();
                if (lastUser == null) {
                    if (newsUser != null) {
                        lastUser = newsUser;
                        photoItem.setFirstForCurrentUser(true);
                    }
                } else {
                    if (newsUser != null) {
                        if (lastUser.getUid().equals(newsUser.getUid())) {
                            photoItem.setFirstForCurrentUser(false);
                        } else {
                            lastUser = newsUser;
                            photoItem.setFirstForCurrentUser(true);
                        }
                    }
                }
            }

            final PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.listView);
            final LinearLayout curentUserContainer = (LinearLayout) getView().findViewById(R.id.currentUser);
            ListView listView = pullToRefreshListView.getRefreshableView();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                                    Intent intent = new Intent(getActivity(), ImagesViewerActivity.class);
                                                    // One is subtracted so the index counts photos only,
                                                    // matching the row skipped in onScroll below; the
                                                    // viewer also gets count and offset so it can
                                                    // request the same page.
                                                    intent.putExtra("index", position - 1);
                                                    intent.putExtra("count", count);
                                                    intent.putExtra("offset", offset);
                                                    intent.putExtra("timeline", true);
                                                    startActivity(intent);
                                                }
                                            }
            );
            pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener(){

                // Offset of the refresh request; it starts again from 0 on every pull.
                private int refreshOffset = 0;

                @Override
                public void onRefresh(final PullToRefreshBase refreshView) {
                    isRefreshing = true;
                    refreshOffset = 0;
                    // The header is hidden and the current flag cleared, because the list is about
                    // to be replaced.
                    curentUserContainer.setVisibility(View.INVISIBLE);

                    if(currentUser != null) {
                        currentUser.setCurrent(false);
                        newsPhotoAdapter.notifyDataSetChanged();
                    }

                    VkClient.getInstance().executeTimeline(TimelineFragment.this, false, NEWS_TYPE, count, refreshOffset, true, new ISuccess<List<PhotoItem>>() {
                        @Override
                        public void success(List<PhotoItem> response) {
                            if (response != null) {
                                // The refreshed page replaces the list, so its runs start afresh.
                                lastUser = null;
                                for (PhotoItem photoItem : response) {
                                    UserItem newsUser = photoItem.getUser();
                                    if (lastUser == null) {
                                        if (newsUser != null) {
                                            lastUser = newsUser;
                                            photoItem.setFirstForCurrentUser(true);
                                        }
                                    } else {
                                        if (newsUser != null) {
                                            if (lastUser.getUid().equals(newsUser.getUid())) {
                                                photoItem.setFirstForCurrentUser(false);
                                            } else {
                                                lastUser = newsUser;
                                                photoItem.setFirstForCurrentUser(true);
                                            }
                                        }
                                    }
                                }
                                // After a refresh the list holds one page, so paging resumes right
                                // after it: for the page at offset 0 and count 40 the next load
                                // asks for offset 40, because nextPage adds count before loading.
                                offset = refreshOffset;
                                newsPhotoAdapter.getList().clear();
                                newsPhotoAdapter.getList().addAll(response);
                                newsPhotoAdapter.notifyDataSetChanged();

                                isRefreshing = false;
                                pullToRefreshListView.onRefreshComplete();
                            } else {
                                // A null refresh page moves one page further and reissues the
                                // request with this same callback, so the list is only replaced
                                // once a non-null page arrives.
                                refreshOffset += count;
                                VkClient.getInstance().executeTimeline(TimelineFragment.this, false, NEWS_TYPE, count, refreshOffset, true, this);
                            }
                        }
                    });
                }
            });
            // The view width is passed so the adapter can size the photos; onOrientationChanged
            // updates it later.
            newsPhotoAdapter = new NewsPhotoAdapter(getContext(), getView().getWidth(), response);
            getView().findViewById(R.id.currentUser).setVisibility(View.VISIBLE);
            listView.setAdapter(newsPhotoAdapter);
            AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    Log.d("VIS", "" + scrollState);
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Skips one leading row so firstVisibleItem indexes the response list. For
                    // example, raw position 3 becomes photo 2.
                    if(firstVisibleItem > 0) {
                        firstVisibleItem--;
                    }
                    // While refreshing, reaching the top must not bring back the header hidden in
                    // onRefresh.
                    if(isRefreshing && firstVisibleItem == 0) {
                        return;
                    }
                    // Indexes the first-page response list; positions at or past its last element
                    // are ignored.
                    if(response.size() - 1 <= firstVisibleItem) {
                        return;
                    }
                    PhotoItem photoItem = response.get(firstVisibleItem);
                    UserItem user = photoItem.getUser();
                    if (user == null) {
                        return;
                    }
                    // Only a change of uid touches the header, so scrolling within one user's run
                    // does nothing.
                    if(currentUser != null && currentUser.getUid().equals(user.getUid())) {
                        return;
                    }
                    if(currentUser != null) {
                        currentUser.setCurrent(false);
                    }
                    user.setCurrent(true);
                    currentUser = user;
                    curentUserContainer.setTag(user);
                    final ImageView imageView = (ImageView) curentUserContainer.findViewById(R.id.userIcon);
                    final TextView textView = (TextView) curentUserContainer.findViewById(R.id.userName);
                    textView.setText(user.getFirstName() + " " + user.getLastName());
                    String photo = user.getPhoto();
                    // An empty photo URL clears the icon, so the previous user's picture does not
                    // stay in the header.
                    if (StringUtil.isEmpty(photo)) {
                        imageView.setImageBitmap(null);
                    } else {
                        ImageLoader.get(getContext()).bind(imageView, photo, null);
                    }
                    // Redraws rows so the adapter can reflect the changed current flags.
                    newsPhotoAdapter.notifyDataSetChanged();
                }
            };

            // The scroll listener is handed to the paginator rather than set on the list directly.
            paginator = new Paginator<PhotoItem>(this, listView, newsPhotoAdapter, scrollListener, 4) {

                // Number of consecutive empty or null pages, reset by any non-empty page.
                private int countEmptyResult = 0;

                @Override
                protected boolean conditionToNotFinishPaging(List<PhotoItem> result) {
                    // Empty results schedule another load on the UI thread while fewer than 6 in a
                    // row have been seen. Paging stops once the sixth consecutive empty result
                    // comes back, because the method then returns false.
                    if (result == null || result.isEmpty()) {
                        if (countEmptyResult < 6) {
                            countEmptyResult++;
                            TimelineFragment.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    continueLoading();
                                }
                            });
                        }
                    } else {
                        countEmptyResult = 0;
                    }
                    return countEmptyResult < 6;
                }

                @Override
                public void load(String nextPage) {
                    //load data from your API and call updateAdapter()
                    VkClient.getInstance().executeTimeline(TimelineFragment.this, false, NEWS_TYPE, count, offset, false, new ISuccess<List<PhotoItem>>() {
                        @Override
                        public void success(List<PhotoItem> object) {
                            updateAdapter(object);
                        }
                    });
                }

                @Override
                public void addToList(List<PhotoItem> src, List<PhotoItem> result) {
                    // Items already in the list are skipped. New ones continue the run state from
                    // earlier pages, so a user whose photos span a page boundary is not flagged
                    // first twice.
                    for (PhotoItem photoItem : result) {
                        if (!src.contains(photoItem)) {
                            if (lastUser == null) {
                                lastUser = photoItem.getUser();
                                photoItem.setFirstForCurrentUser(true);
                            } else {
                                if (photoItem.getUser() != null) {
                                    if (lastUser.getUid().equals(photoItem.getUser().getUid())) {
                                        photoItem.setFirstForCurrentUser(false);
                                    } else {
                                        lastUser = photoItem.getUser();
                                        photoItem.setFirstForCurrentUser(true);
                                    }
                                }
                            }
                            src.add(photoItem);
                        }
                    }
                }

                @Override
                public String nextPage() {
                    // Advancing offset here is what makes the following load fetch the next page.
                    offset += count;
                    return NEWS_TYPE;
                }

                @Override
                public BaseModel.ICreator<PhotoItem> getModelCreator() {
                    return PhotoItem.MODEL_CREATOR;
                }
            };
            return;
        }
        // Retries while offset is below five pages. With count 40 it requests offsets 40, 80, 120,
        // 160 and 200, then stops.
        if (offset < count * 5) {
            offset += count;
            VkClient.getInstance().executeTimeline(this, true, NEWS_TYPE, count, offset, false, this);
        }
    }

    /**
     * Does nothing until the first non-empty page has created the adapter.
     */
    public void notifyAdapter() {
        if(newsPhotoAdapter != null) {
            newsPhotoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Needs both the adapter and a laid-out view, because the width comes from the fragment's
     * view.
     */
    public void onOrientationChanged() {
        if(newsPhotoAdapter != null && getView() != null) {
            newsPhotoAdapter.setWidth(getView().getWidth());
        }
    }
}
