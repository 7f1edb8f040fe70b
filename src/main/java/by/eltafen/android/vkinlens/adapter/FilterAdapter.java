/*
 * Lists every effect from EffectFactory.getFullEffects and shows each effect's sample as its icon.
 */
package by.eltafen.android.vkinlens.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import by.eltafen.android.common.adapter.AbstractAdapter;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.photo.EffectFactory;
import by.eltafen.android.vkinlens.photo.PhotoEffectFrameGrain;

public class FilterAdapter extends AbstractAdapter<PhotoEffectFrameGrain> {

    public FilterAdapter(Context c) {
        super(c, R.layout.effect_item, EffectFactory.getFullEffects());
    }

    @Override
    public void init(View convertView, PhotoEffectFrameGrain item) {
        ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
        // getSample returns a drawable resource id, since it is passed to setImageResource.
        imageView.setImageResource(item.getSample());
    }
}
