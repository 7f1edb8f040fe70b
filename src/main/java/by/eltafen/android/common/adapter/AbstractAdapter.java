/*
 * An ArrayAdapter base that inflates the given item layout for each new row and passes each row
 * and its item to the subclass's init. notifyDataSetChanged is throttled: a refresh that does not
 * change the count waits until no row has been drawn for just over 300 ms. HTML parsing,
 * human-friendly dates and time strings are cached in LRU caches keyed by their input. The adapter
 * also stores a Paginator and a current position for its callers.
 */
package by.eltafen.android.common.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import by.eltafen.android.common.util.HumanTimeUtil;
import by.eltafen.android.common.util.VkConvertationUtils;

import java.util.Date;
import java.util.List;

public abstract class AbstractAdapter<T> extends ArrayAdapter<T> {
    
    private static final String TAG = AbstractAdapter.class.getSimpleName();

    private final Context mContext;

    private final List<T> mList;

    private final int mItemResource;
    
    private int currentPosition = 0;

    private Paginator paginator;
    
    /**
     * This is set on every getView call and read by notifyDataSetChanged to decide whether to
     * delay the refresh.
     */
    private long lastGetViewTime = System.currentTimeMillis();
    
    private static final int MESSAGE_CODE = 888;
    
    /**
     * A Handler built with no Looper binds to the constructing thread's Looper. For that reason
     * the adapter must be created on a Looper thread such as the UI thread.
     */
    private Handler handler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_CODE) {
                AbstractAdapter.this.notifyDataSetChanged();
            } else {
                super.handleMessage(msg);
            }
        }
        
    };
    
    /**
     * No count is ever -1, so the first notify always refreshes at once.
     */
    private int prevCount = -1;

    private LruCache<String, Spanned> spannedCache = new LruCache<String, Spanned>(300);

    private LruCache<Long, String> humanFriendlyCache = new LruCache<Long, String>(300);

    private LruCache<Integer, String> timeCache = new LruCache<Integer, String>(200);

    public AbstractAdapter(Context context, int pItemResource, List<T> pList) {
        // getView is overridden, so ArrayAdapter's text view id of 0 is never used to bind rows.
        super(context, pItemResource, 0, pList);
        mList = pList;
        mContext = context;
        mItemResource = pItemResource;
    }

    public Paginator getPaginator() {
        return paginator;
    }

    public void setPaginator(final Paginator paginator) {
        this.paginator = paginator;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so ids are not stable when items move.
        return Long.valueOf(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        lastGetViewTime = System.currentTimeMillis();
        if (convertView == null) {
            // A recycled convertView keeps its earlier contents, so init must set every field of
            // the row.
            convertView = createView();
        }
        T item = getItem(position);
        init(convertView, item);
        return convertView;
    }
    
    public View createView() {
        return View.inflate(mContext, mItemResource, null);
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    public List<T> getList() {
        return mList;
    }
    
    public abstract void init(final View convertView, final T item);

    public int getCurrentPosition() {
        return currentPosition;
    }
    
    public void setCurrentPosition(final int currentPosition) {
        this.currentPosition = currentPosition;
    }
    
    @Override
    public void notifyDataSetChanged() {
        // Cancels any pending delayed refresh, so at most one is queued at a time.
        handler.removeMessages(MESSAGE_CODE);
        // When the count has not changed and a row was drawn in the last 300 ms, the refresh is
        // delayed until 301 ms after that draw. For example, a draw 100 ms ago gives a delay of
        // 201 ms. A change in count refreshes at once.
        if (prevCount == getCount()) {
            long sinceLastGetView = System.currentTimeMillis() - lastGetViewTime;
            if (sinceLastGetView > 300) {
                super.notifyDataSetChanged();
            } else {
                handler.sendEmptyMessageDelayed(MESSAGE_CODE, 301 - sinceLastGetView);
            }
        } else {
            // The new count is recorded, so the next notify with the same count falls into the
            // throttled branch.
            prevCount = getCount();
            super.notifyDataSetChanged();
        }
    }
    
    public void setSpanned(final TextView view, final String value) {
        // Both setSpanned overloads share one cache keyed only by the string. Whichever overload
        // parses a string first supplies the Spanned that the other then reuses.
        Spanned spanned = spannedCache.get(value);
        if (spanned == null) {
            spanned = Html.fromHtml(value);
            spannedCache.put(value, spanned);
        }
        view.setText(spanned, TextView.BufferType.SPANNABLE);
    }
    
    public void setSpanned(final TextView view, final String value, final Html.ImageGetter imageGetter) {
        Spanned spanned = spannedCache.get(value);
        if (spanned == null) {
            spanned = Html.fromHtml(value, imageGetter, null);
            spannedCache.put(value, spanned);
        }
        view.setText(spanned, TextView.BufferType.SPANNABLE);
    }
    
    public void setHumanFriendlyDate(final TextView view, final Long value) {
        // The value must be non-null, because LruCache rejects null keys. It is treated as epoch
        // milliseconds by the Date constructor.
        String text = humanFriendlyCache.get(value);
        if (text == null) {
            text = HumanTimeUtil.humanFriendlyDate(new Date(value));
            humanFriendlyCache.put(value, text);            
        }
        view.setText(text);
    }

    public void setTime(final TextView view, final Integer value) {
        String time = timeCache.get(value);
        if (time == null) {
            time = VkConvertationUtils.toTime(value);
            timeCache.put(value, time);
        }
        view.setText(time);
    }
    
}
