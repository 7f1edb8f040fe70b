// A small replacement, written for this app, for the zoomable image view library's pager: a
// ViewPager that leaves the swipe to the page's image while that image is zoomed.
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The {@link ImageViewTouch} being touched locks the pager while its image is zoomed or pinched,
 * so its drags pan the image instead of turning the page.
 */
public class TouchViewPager extends ViewPager {

    private boolean locked;

    public TouchViewPager(Context context) {
        super(context);
    }

    public TouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !locked && super.onInterceptTouchEvent(ev);
    }
}
