/*
 * Shows the user's friends from the model cache, either as a list with first-letter section
 * markers (ALL) or as online users only (ONLINE), optionally in a pick mode where a tap returns
 * the chosen user. load reads a first small batch from the cache, and when the cache is empty it
 * fetches friends through VkContactsProvider and loads again. success hands the rows to applyUI,
 * which builds the adapter and, in pick mode or for five or more rows, a Paginator that reads
 * further COUNT-row pages at offset. notifyDataSetChanged rereads every row paged so far and
 * refills mList in place, and onRefresh fetches the list anew before calling it. Subclasses supply
 * the layout, adapter, view ids and empty-state strings.
 */
package by.eltafen.android.vk.contacts.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import by.eltafen.android.common.adapter.Paginator;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.common.task.CachedListTask;
import by.eltafen.android.vk.common.view.DelegateListView;
import by.eltafen.android.vk.common.view.utils.ViewUtils;
import by.eltafen.android.vk.contacts.adapter.ContactsAbstractAdapter;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vk.contacts.content.bo.VkContactsProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("ParserError")
public abstract class ContactsAbstractListView extends DelegateListView implements DelegateListView.INotifyDataSetChanged {

	/**
	 * In pick mode a tap returns the user to userPickedListener or as the activity result, instead
	 * of calling onUserItemClick.
	 */
	private boolean isPick = false;
	/**
	 * Extra key under which the picked user is put in the result Intent.
	 */
	public static final String INTENT_USER = "USER";
    /**
     * The same list object passed to createAdapter in applyUI; notifyDataSetChanged clears and
     * refills it rather than replacing it.
     */
    private List<UserItem> mList;
	private ISuccess<UserItem> userPickedListener;

    /**
     * Page size for paginated cache reads.
     */
    private final int COUNT = 35;
    /**
     * Row offset of the page last read; nextPage grows it by COUNT, and it sets how far
     * notifyDataSetChanged rereads.
     */
    private int offset = 0;

	public void setUserPickedListener(ISuccess<UserItem> userPickedListener) {
		this.userPickedListener = userPickedListener;
	}
	
	public abstract void	onUserItemClick(UserItem userItem);
	public abstract ContactsAbstractAdapter createAdapter(List<UserItem> list);
    public abstract int getEmptyViewId();
    public abstract int getEmptyContactStringResource();
    public abstract int getEmptyContactsOnlineStringResource();
    public abstract int getSearchFilterId();

	public enum Filter {
		ALL, ONLINE
	}
	
	private ContactsAbstractAdapter adapter;
	
	private Filter filter;
	private Paginator paginator;


	public ContactsAbstractListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Views built this way leave filter unset, so isFilterAll and the ONLINE checks are both
	 * false, and this constructor does not call load.
	 */
	public ContactsAbstractListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    
	public ContactsAbstractListView(Context context) {
		this(context, Filter.ALL, false);
	}

    /**
     * First character of the previous item seen by convertResultList. It is kept across calls so
     * that a page continuing the same letter does not start a new section.
     */
    private String lastCharacter = "";
    private EditText customSearchView;
    private ViewGroup container;

    public ContactsAbstractListView(Context context, Filter filter, boolean isPick) {
		super(context);
		this.filter = filter;
		this.isPick = isPick;
		load();
	}

    public ContactsAbstractListView(Context context, Filter filter, boolean isPick, EditText customSearchView, ViewGroup container) {
        super(context);
        this.filter = filter;
        this.isPick = isPick;
        this.customSearchView = customSearchView;
        this.container = container;
        // With an external search field, the built-in one found by getSearchFilterId is hidden.
        if (customSearchView != null) {
            findViewById(getSearchFilterId()).setVisibility(GONE);
        }
        load();
    }
	
	public Filter getFilter() {
		return filter;
	}
	
	@Override
	public void load() {
        // Under ALL only 5 rows are read at first; under ONLINE a full COUNT is read, restricted
        // to online users by the selection.
        new CachedListTask<UserItem>(ContactsAbstractListView.this, UserItem.MODEL_CREATOR, true, isFilterAll() ? 5 : COUNT, offset) {

            @Override
            protected String getSelection() {
                return isFilterAll() ? null : "isOnline = 1";
            }

            @Override
            public void success(List<UserItem> result) {
                // With an empty cache, the friends list is fetched from the network. When that
                // returns nothing, or under ONLINE no one online, the empty view is shown;
                // otherwise this loads again from the now filled cache.
                if (result == null || result.isEmpty()) {
                    VkContactsProvider.getInstance().getFriends(ContactsAbstractListView.this, new ISuccess<List<UserItem>>() {
                        @Override
                        public void success(List<UserItem> object) {
                            // The online check filters a copy, because convertResultList removes
                            // offline users in place and would otherwise change the fetched list.
                            if (object == null || object.isEmpty() || filter == Filter.ONLINE && convertResultList(new ArrayList<UserItem>(object)).isEmpty()) {
                                showEmptyView(isFilterAll() ? getEmptyContactStringResource() : getEmptyContactsOnlineStringResource());
                            } else {
                                ContactsAbstractListView.this.load();
                            }
                        }
                    }, true);
                    return;
                }
                ContactsAbstractListView.this.success(result);
            }
        }.start();
	}

    protected void hideEmptyView() {
        View emptyView = findViewById(getEmptyViewId());
        emptyView.setVisibility(GONE);
    }

    protected void showEmptyView(int stringResource) {
        // The view found by getEmptyViewId must be a TextView, since it is cast to one to show the
        // message.
        TextView emptyView = (TextView) findViewById(getEmptyViewId());
        emptyView.setText(stringResource);
        emptyView.setVisibility(View.VISIBLE);
    }

	/**
	 * Works in place and returns the same list; null and empty lists come back as they are. Under
	 * ALL, each item whose first character differs from the previous one is marked first, so items
	 * starting A, A, B mark the first and third when the previous letter was different. Under
	 * ONLINE, offline users are removed, which needs a list that supports removal.
	 */
	public List<UserItem> convertResultList(List<UserItem> resultList) {
		if (resultList == null || resultList.isEmpty()) {
			return resultList;
		}
		if (isFilterAll()) {
            for (UserItem userItem : resultList) {
                String userFirstCharacter = userItem.getFirstCharacter();
                if (!lastCharacter.equals(userFirstCharacter)) {
                    lastCharacter = userFirstCharacter;
                    userItem.setFirst(true);
                }
            }
		} else if (filter == Filter.ONLINE) {
            Iterator<UserItem> iterator = resultList.iterator();
			while (iterator.hasNext()) {
				UserItem userItem = iterator.next();
				if (!userItem.getOnline()) {
					iterator.remove();
				}
			}
		}
        return resultList;
	}

	
	protected boolean isFilterAll() {
		return filter == Filter.ALL;
	}
	
	@Override
	public abstract int getLayoutId();
	
	/**
	 * The adapter is created at once but attached on the list view's thread after 250 ms, with a
	 * fade-in and the text filter cleared and re-enabled.
	 */
	public void applyUI(final List<UserItem> list) {
		adapter = createAdapter(list);
		final ListView listView = getListView();
        // the adapter is attached after a short delay
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setAdapter(adapter);
                listView.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
                listView.clearTextFilter();
                listView.setTextFilterEnabled(true);

                // With fewer than 5 items outside pick mode, no paginator is made, only the search
                // input is set up, and onInit is not called.
                if (list.size() < 5 && !isPick) {
                    ViewUtils.initSearchInput(getRoot(), adapter, paginator, null, customSearchView, container, getSearchFilterId());
                } else {
                    paginator = new Paginator<UserItem>(ContactsAbstractListView.this, getListView(), adapter, null, 3) {

                        private boolean isFirst = true;

                        @Override
                        public String nextPage() {
                            // Under ALL the first call keeps offset at 0, because the initial load
                            // read only 5 rows: the first page then reads rows 0 to 34 and the
                            // next call moves to 35. Under ONLINE the initial load already read
                            // rows 0 to 34, so every call, the first included, adds COUNT.
                            if (filter != Filter.ONLINE && isFirst) {
                                isFirst = false;
                            } else {
                                offset += COUNT;
                            }
                            // No address is needed; load below ignores its argument and reads from
                            // the cache at offset.
                            return null;
                        }

                        @Override
                        public void load(String url) {
                            // Each page is COUNT rows at the current offset, sorted by name,
                            // passed through convertResultList and then handed to updateAdapter.
                            new CachedListTask<UserItem>(ContactsAbstractListView.this, UserItem.MODEL_CREATOR, false, COUNT, offset) {

                                @Override
                                public void success(List<UserItem> result) {
                                    updateAdapter(result);
                                }

                                @Override
                                protected String getSelection() {
                                    return isFilterAll() ? null : "isOnline = 1";
                                }

                                @Override
                                protected void convertList(List<UserItem> modelList) {
                                    ContactsAbstractListView.this.convertResultList(modelList);
                                }

                                @Override
                                public String getSortColumn() {
                                    return "getName asc";
                                }
                            }.start();
                        }

                        @Override
                        public BaseModel.ICreator<UserItem> getModelCreator() {
                            return UserItem.MODEL_CREATOR;
                        }
                    };
                    ViewUtils.initSearchInput(getRoot(), adapter, paginator, null, customSearchView, container, getSearchFilterId());
                    onInit(list);
                }
            }
        }, 250);
	}

    /**
     * Hook run after the paginator and search input are set up; it does nothing by default.
     */
    protected void onInit(List<UserItem> list) {

    }

    /**
     * Receives the first cache read and keeps the list in mList before building the UI.
     */
    public void success(List<UserItem> list) {
		Log.xd(this, "success");
        mList = list;
		applyUI(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In pick mode without a listener, the user is returned through an Intent and the hosting
		// activity finishes, which requires the view's context to be an Activity.
		UserItem userItem = (UserItem) parent.getItemAtPosition(position);
        if (isPick) {
            if (userPickedListener != null) {
                userPickedListener.success(userItem);
            } else {
                Intent intent = new Intent();
                intent.putExtra(INTENT_USER, userItem);
                ((Activity)getContext()).setResult(Activity.RESULT_OK, intent);
                ((Activity)getContext()).finish();
            }
        } else {
            onUserItemClick(userItem);
        }

	}


	@Override
	public void notifyDataSetChanged() {
        // Paging is paused for the reread; it resumes below only when the search text is empty.
        if (paginator != null) {
            paginator.setPause(true);
        }
        // The first read takes the top rows from offset 0: 5 under ALL or COUNT under ONLINE. For
        // ONLINE with offset 70, this reads rows 0 to 34, and the inner read, limit 70 at offset
        // 35, reads rows 35 to 104.
        new CachedListTask<UserItem>(this, UserItem.MODEL_CREATOR, false, isFilterAll() ? 5 : COUNT, 0) {

            @Override
            protected String getSelection() {
                return isFilterAll() ? null : "isOnline = 1";
            }

            @Override
            public void success(final List<UserItem> topResult) {
                // The second read takes the rows already paged: under ALL the pages from 0 up to
                // the one at offset, under ONLINE the pages after the first COUNT rows.
                new CachedListTask<UserItem>(ContactsAbstractListView.this, UserItem.MODEL_CREATOR, false, isFilterAll() ? offset + COUNT : offset, isFilterAll() ? 0 : COUNT) {

                    @Override
                    public void success(List<UserItem> result) {
                        List<UserItem> list = new ArrayList<UserItem>();
                        if (topResult != null) {
                            list.addAll(topResult);
                        }
                        if (result != null) {
                            list.addAll(result);
                        }

                        // Refilling mList in place keeps the list object the adapter was created
                        // from.
                        if (mList == null) {
                            mList = new ArrayList<UserItem>();
                        } else {
                            mList.clear();
                        }
                        mList.addAll(list);
                        // The query is read from the external search view when one is used.
                        String value = (customSearchView != null ? customSearchView : (EditText) findViewById(getSearchFilterId())).getText().toString();
                        if (mList.isEmpty()) {
                            showEmptyView(isFilterAll() ? getEmptyContactStringResource() : getEmptyContactsOnlineStringResource());
                        } else {
                            hideEmptyView();
                        }
                        if (adapter != null) {
                            if (paginator != null) {
                                paginator.setPause(true);
                            }
                            // The current query is reapplied to the adapter's filter, and paging
                            // resumes only when the query is empty, so no pages are fetched while
                            // a search narrows the list.
                            adapter.getFilter().filter(value);
                            adapter.notifyDataSetChanged();
                            if (StringUtil.isEmpty(value)) {
                                if (paginator != null) {
                                    paginator.setPause(false);
                                }
                            }
                        }
                    }

                    @Override
                    protected String getSelection() {
                        return isFilterAll() ? null : "isOnline = 1";
                    }

                    @Override
                    protected void convertList(List<UserItem> modelList) {
                        ContactsAbstractListView.this.convertResultList(modelList);
                    }

                    @Override
                    public String getSortColumn() {
                        return "getName asc";
                    }
                }.start();
            }
        }.start();

	}

	@Override
	public void onRefresh() {
		// getFriends caches the fetched list before this callback, so notifyDataSetChanged rereads
		// the fresh rows once the refresh indicator stops; false is the showLoading argument.
		ISuccess<List<UserItem>> success = new ISuccess<List<UserItem>>() { @Override public void success(List<UserItem> object) { setRefreshComplete(); notifyDataSetChanged(); } };
		VkContactsProvider.getInstance().getFriends(this, success, false);
	}

	/**
	 * Null until applyUI runs for the first time.
	 */
	public ContactsAbstractAdapter getAdapter() {
		return adapter;
	}
}
