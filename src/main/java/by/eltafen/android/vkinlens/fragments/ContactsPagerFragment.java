/*
 * Shows the user's contacts in a two-page ViewPager, with "all" on page 0 and "online" on page 1,
 * and two tab views that always highlight the current page. A tab click moves the pager through
 * onClick, and a swipe reaches onPageSelected. Both paths swap the shared currentSelectedView so
 * that exactly one tab stays selected. The inner adapter builds a ContactsListView for each page,
 * records it in listListenerNotify while the pager holds it, and drops it when the pager destroys
 * the page.
 */
package by.eltafen.android.vkinlens.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import by.eltafen.android.common.XFragment;
import by.eltafen.android.vk.common.view.DelegateListView;
import by.eltafen.android.vk.contacts.view.ContactsAbstractListView;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.view.ContactsListView;

import java.util.ArrayList;
import java.util.List;

public class ContactsPagerFragment extends XFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    //which tab is selected
    private View currentSelectedView;

    private ViewPagerAdapter viewPagerAdapter;

    /**
     * Holds only the page views the pager currently has alive: instantiateItem adds each one and
     * destroyItem removes it.
     */
    private List<DelegateListView.INotifyDataSetChanged> listListenerNotify = new ArrayList<DelegateListView.INotifyDataSetChanged>();


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getContext() == null) {
            return;
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null container means the fragment is not being placed in a layout, so no view is
        // inflated.
        if (container == null) {
            return null;
        }
        View view;
        view = inflater.inflate(R.layout.contacts_pager, null);
        mViewPager = (ViewPager) view.findViewById(R.id.tabPager);
        // With only two pages, a limit of 2 keeps both pages alive, so swiping between them does
        // not destroy either list.
        mViewPager.setOffscreenPageLimit(2);
        viewPagerAdapter = new ViewPagerAdapter();
        mViewPager.setAdapter(viewPagerAdapter);
        // The fragment listens to page changes itself so that the tab highlight follows swipes,
        // not just clicks.
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setCurrentItem(0);

        view.findViewById(R.id.filterOnline).setOnClickListener(this);

        // Tab 0 starts selected to match setCurrentItem(0) above.
        currentSelectedView = view.findViewById(R.id.filterAll);
        currentSelectedView.setSelected(true);
        currentSelectedView.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The highlight moves before the switch, so it changes even for an id that matches neither
        // case.
        currentSelectedView.setSelected(false);
        v.setSelected(true);
        currentSelectedView = v;

        switch (id) {

            // Tab-to-page mapping is filterOnline to 1 and filterAll to 0, the same mapping used
            // by onPageSelected and instantiateItem.
            case R.id.filterOnline:

                // When the page actually changes, ViewPager also calls onPageSelected, which
                // resolves currentSelectedView to this same tab again.
                mViewPager.setCurrentItem(1);
                break;

            case R.id.filterAll:

                mViewPager.setCurrentItem(0);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int page) {
        // Any page number other than 0 or 1 keeps the old tab, which is then reselected below.
        currentSelectedView.setSelected(false);

        switch (page) {
            case 0:
                // The tabs are not kept in fields, so they are looked up from the fragment's view
                // each time.
                currentSelectedView = getView().findViewById(R.id.filterAll);
                break;
            case 1:
                currentSelectedView = getView().findViewById(R.id.filterOnline);
                break;
        }
        currentSelectedView.setSelected(true);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private class ViewPagerAdapter extends PagerAdapter {

        //count of pages
        private int count = 2;

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            View listView = null;

            switch (position) {
                //first tab is all
                case 0:
                    listView = new ContactsListView(getContext(), ContactsAbstractListView.Filter.ALL, false);
                    // The cast relies on ContactsListView implementing INotifyDataSetChanged.
                    listListenerNotify.add((DelegateListView.INotifyDataSetChanged)listView);
                    break;
                //second is online users
                case 1:
                    listView = new ContactsListView(getContext(), ContactsAbstractListView.Filter.ONLINE, false);
                    listListenerNotify.add((DelegateListView.INotifyDataSetChanged)listView);
                    break;
            }
            ((ViewPager) collection).addView(listView, 0);
            return listView;
        }


        /**
         * destroy views when scrolling between tabs
         */
        @Override
        public void destroyItem(View collection, int position, Object view) {
            // Unregisters the page before detaching it, so the list never holds a view the pager
            // has dropped.
            if (view instanceof DelegateListView.INotifyDataSetChanged) {
                listListenerNotify.remove(view);
            }
            ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the page view itself, so an identity check is enough.
            return view == object;
        }


        @Override
        public void finishUpdate(View container) {
        }


        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }


        @Override
        public Parcelable saveState() {
            // No adapter state is saved; pages are rebuilt by instantiateItem.
            return null;
        }


        @Override
        public void startUpdate(View container) {
        }
    }




}
