/*
 * A row adapter that reports Integer.MAX_VALUE rows and maps each position onto the list modulo
 * its size. The list can therefore scroll endlessly in both directions. Scrolling should start at
 * getInitialPosition, which maps to item 0.
 */
package by.eltafen.android.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class CyclicAdapter<T> extends AbstractAdapter<T> {

    /**
     * This equals 1073741823, about the middle of the int range, leaving room to scroll both ways.
     */
    private static final int INITIAL_POSITION = (1 << 30) - 1;

    public CyclicAdapter(Context context, int pItemResource, List<T> pList) {
        super(context, pItemResource, pList);
    }
    
    public int getInitialPosition() {
        return INITIAL_POSITION;
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row's item comes from getItem, which maps the position itself.
        return super.getView(position, convertView, parent);
    }
    
    @Override
    public T getItem(int position) {
        int realPosition = getRealPosition(position);
        return super.getItem(realPosition);
    }

    public int getRealPosition(int position) {
        int realCount = super.getCount();
        // The list must be non-empty, because a realCount of zero throws ArithmeticException. With
        // 3 items, INITIAL_POSITION+4 gives 4%3 = 1. INITIAL_POSITION-1 gives (-1 + 3) % 3 = 2,
        // the last item.
        return (((position - INITIAL_POSITION) % realCount) + realCount) % realCount;
    }

}
