/*
 * Shows a paged feed of photos, for the user given as "ITEM" when there is one, in a
 * pull-to-refresh list. load() requests the first page of count (50) items at offset. applyUI()
 * builds NewsPhotoAdapter from that first response and then sets up pull-to-refresh, item clicks
 * and a Paginator. offset is shared between these parts. The paginator's nextPage() moves it
 * forward one page and its load() reads it, while a finished refresh sets it back to one page.
 * isRefreshing is true while a pull-to-refresh is running and is read by the scroll listener.
 */
package by.eltafen.android.vkinlens.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import by.eltafen.android.common.adapter.Paginator;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vkinlens.ImagesViewerActivity;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.XLoadArrayListFragment;
import by.eltafen.android.vkinlens.adapter.NewsPhotoAdapter;
import by.eltafen.android.vkinlens.vk.VkClient;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class AllPhotosFragment extends XLoadArrayListFragment<PhotoItem>  {

    /**
     * Item offset of the next page request; starts at 0.
     */
    private int offset = 0;

    /**
     * Page size, used both by paging and by refresh.
     */
    private int count = 50;

    private Paginator paginator;

    private NewsPhotoAdapter newsPhotoAdapter;

    /**
     * Set when a pull-to-refresh starts and cleared when it finishes.
     */
    private boolean isRefreshing = false;

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_wall;
    }

    @Override
    public void load() {
        UserItem user = null;
        Bundle arguments = getArguments();
        if (arguments != null) {
            user = arguments.getParcelable("ITEM");
        }
        VkClient.getInstance().executeAll(this, user, true, count, offset, false, this);
    }

    @Override
    public void applyUI(final List<PhotoItem> response) {
        getView().findViewById(R.id.listView).setVisibility(View.VISIBLE);
        // If the first response is null or empty, the list is shown but no adapter, listeners or
        // paginator are installed.
        if (response == null || response.isEmpty()) {
            return;
        }
        final PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.listView);
        final ListView listView = pullToRefreshListView.getRefreshableView();
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            // Refresh keeps its own offset, starting again from 0 without touching the paging
            // offset until it succeeds.
            private int refreshOffset = 0;
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                AllPhotosFragment.this.isRefreshing = true;
                refreshOffset = 0;
                UserItem user = null;
                Bundle arguments = getArguments();
                if (arguments != null) {
                    user = arguments.getParcelable("ITEM");
                }
                VkClient.getInstance().executeAll(AllPhotosFragment.this, user, false, count, refreshOffset, true, new ISuccess<List<PhotoItem>>() {
                    @Override
                    public void success(List<PhotoItem> response) {
                        // A null response moves on to the next page and tries again, so
                        // refreshOffset goes 0, 50, 100 and so on until a list arrives.
                        if (response == null) {
                            refreshOffset += count;
                            UserItem user = null;
                            Bundle arguments = getArguments();
                            if (arguments != null) {
                                user = arguments.getParcelable("ITEM");
                            }
                            VkClient.getInstance().executeAll(AllPhotosFragment.this, user, false, count, refreshOffset, true, this);
                        } else {
                            // The reloaded page replaces the whole list, and paging continues
                            // after one page (offset 50).
                            offset = count;
                            newsPhotoAdapter.getList().clear();
                            newsPhotoAdapter.getList().addAll(response);
                            newsPhotoAdapter.notifyDataSetChanged();
                            isRefreshing = false;
                            pullToRefreshListView.onRefreshComplete();
                        }
                    }
                });
            }
        });
        // On large screens items are sized to half the view width.
        newsPhotoAdapter = new NewsPhotoAdapter(getContext(), isLarge() ? getView().getWidth()/2 : getView().getWidth(), response);
        listView.setAdapter(newsPhotoAdapter);
        listView.setScrollingCacheEnabled(false);
        AbsListView.OnScrollListener onScrollListener =  new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.d("VIS", "" + scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Positions reported by the list are taken to be one ahead of data indices, so
                // firstVisibleItem 3 maps to index 2 and 0 stays 0.
                int realFirstVisibleItem = firstVisibleItem > 0 ? firstVisibleItem - 1 : firstVisibleItem;
                if (!isRefreshing || realFirstVisibleItem != 0) {
                    if (response.size() - 1 > realFirstVisibleItem) {
                        PhotoItem firstVisiblePhoto = response.get(realFirstVisibleItem);
                        firstVisiblePhoto.getUser();
                    }
                }
            }
        };
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ImagesViewerActivity.class);
                // The same one-row shift applies here: a tap at position 1 opens photo 0. The cast
                // requires the adapter's list to be an ArrayList so it can be sent as an extra.
                intent.putExtra("index", position - 1);
                UserItem user = null;
                Bundle arguments = getArguments();
                if (arguments != null) {
                    user = arguments.getParcelable("ITEM");
                }
                intent.putExtra("user", user);
                intent.putParcelableArrayListExtra("photos", (ArrayList<? extends Parcelable>) newsPhotoAdapter.getList());
                startActivity(intent);
            }
        });
        // The paginator gets the list view, the adapter and the scroll listener defined above.
        paginator = new Paginator<PhotoItem>(this, listView, newsPhotoAdapter, onScrollListener, 4) {
            @Override
            public void load(String page) {
                UserItem user = null;
                Bundle arguments = AllPhotosFragment.this.getArguments();
                if (arguments != null) {
                    user = arguments.getParcelable("ITEM");
                }
                // The page string is ignored; the request uses the shared offset, and the result
                // goes to the paginator's updateAdapter().
                VkClient.getInstance().executeAll(AllPhotosFragment.this, user, false, AllPhotosFragment.this.count, AllPhotosFragment.this.offset, false, new ISuccess<List<PhotoItem>>() {
                    @Override
                    public void success(List<PhotoItem> object) {
                        updateAdapter(object);
                    }
                });
            }

            @Override
            public void addToList(List<PhotoItem> list, List<PhotoItem> object) {
                // Photos already in the list are skipped by equality, so pages that overlap do not
                // add duplicate rows.
                for (PhotoItem photoItem : object) {
                    if (!list.contains(photoItem)) {
                        list.add(photoItem);
                    }
                }
            }

            @Override
            public String nextPage() {
                // Paging state lives in offset rather than in the returned page string, for
                // example going 0 to 50 to 100.
                AllPhotosFragment.this.offset += AllPhotosFragment.this.count;
                return "";
            }

            @Override
            public BaseModel.ICreator<PhotoItem> getModelCreator() {
                return PhotoItem.MODEL_CREATOR;
            }
        };
    }

    public void notifyAdapter() {
        // The null check allows calls before the first response has created the adapter.
        if (newsPhotoAdapter != null) {
            newsPhotoAdapter.notifyDataSetChanged();
        }
    }
}
