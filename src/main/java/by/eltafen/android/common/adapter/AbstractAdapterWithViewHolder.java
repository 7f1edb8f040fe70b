/*
 * An adapter layer that keeps a ViewHolder in each row view's tag. The holder remembers the
 * results of findViewById by id, so recycled rows skip repeated lookups. Subclasses render through
 * init(holder, item).
 */
package by.eltafen.android.common.adapter;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.List;

public abstract class AbstractAdapterWithViewHolder<T> extends AbstractAdapter<T> {

    public AbstractAdapterWithViewHolder(Context context, int pItemResource,
            List<T> pList) {
        super(context, pItemResource, pList);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void init(View convertView, T item) {
        // The row's tag must be empty or a ViewHolder, or this cast throws.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if(holder == null) {
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        init(holder, item);
    }

    public abstract void init(ViewHolder holder, T item);

    public class ViewHolder {
        
        private View view;
        
        private HashMap<Integer, View> storage;
        
        public ViewHolder(View view) {
            this.view = view;
            this.storage = new HashMap<Integer, View>();
            // The constructor already stores the holder as the tag, so the setTag in init repeats
            // it.
            this.view.setTag(this);
        }
        
        public View findViewById(int id) {
            View viewById;
            // containsKey is used, so ids that were not found are cached as null as well.
            if (storage.containsKey(id)) {
                viewById = storage.get(id);
            } else {
                viewById = this.view.findViewById(id);
                storage.put(id, viewById);
            }
            return viewById;
        }
        
        public View getView() {
            return view;
        }
        
    }

}
