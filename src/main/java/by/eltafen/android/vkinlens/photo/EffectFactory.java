/*
 * Builds the filter chains once, when the class loads. add registers each one under its name and
 * also wraps the same PhotoEffect instance in a gallery entry, which keeps the two lists in step.
 * The getters return copies, so callers can change what they get without touching the registries.
 */
package by.eltafen.android.vkinlens.photo;

import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.photo.filter.FilterBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor's effects. Names go into effect URLs and upload configs, so they hold no "/". The
 * gallery entries pair an effect (none for the plain photo) with frame, grain and sample drawable
 * ids, 0 for none; the blur, used by the blur layer only, is the last photo effect.
 */
public class EffectFactory {

	private static final List<PhotoEffect> PHOTO_EFFECTS = new ArrayList<PhotoEffect>();
	private static final List<PhotoEffectFrameGrain> FULL_EFFECTS = new ArrayList<PhotoEffectFrameGrain>();

	static {
		// The plain-photo entry comes first and is added directly, so it has a gallery slot but no
		// named effect.
		FULL_EFFECTS.add(new PhotoEffectFrameGrain(null, 0, 0, R.drawable.sample_0));
		add("sepia", new FilterBuilder().sepia(), R.drawable.frame1, R.drawable.grain1, R.drawable.sample_1);
		add("mono", new FilterBuilder().grayScale().contrast(1.2), R.drawable.frame2, R.drawable.grain2, R.drawable.sample_2);
		add("faded", new FilterBuilder().saturation(0.6).contrast(0.85).brightness(15), R.drawable.frame3, 0, R.drawable.sample_3);
		add("warm", new FilterBuilder().adjust(0.15, 0.05, -0.1), 0, 0, R.drawable.sample_4);
		add("cold", new FilterBuilder().adjust(-0.1, 0.0, 0.15), 0, 0, R.drawable.sample_5);
		add("vivid", new FilterBuilder().saturation(1.5).contrast(1.15), 0, 0, R.drawable.sample_6);
		add("poster", new FilterBuilder().posterize(5), R.drawable.frame4, 0, R.drawable.sample_7);
		add("cross", new FilterBuilder().contrast(1.2).tint(new int[] {30, 10, 0}, new int[] {255, 245, 215}), 0, R.drawable.grain3, R.drawable.sample_8);
		add("dramatic", new FilterBuilder().contrast(1.4).saturation(0.8).brightness(-10), R.drawable.frame5, R.drawable.grain4, R.drawable.sample_9);
		add("lomo", new FilterBuilder().saturation(1.3).contrast(1.3).multiply(new FilterBuilder().fill(255, 240, 210).build()), R.drawable.frame6, 0, R.drawable.sample_10);
		add("retro", new FilterBuilder().grayScale().multiply(new FilterBuilder().fill(255, 220, 170).build()).brightness(15), R.drawable.frame7, R.drawable.grain5, R.drawable.sample_11);
		add("bright", new FilterBuilder().brightness(25).saturation(1.1), 0, 0, R.drawable.sample_12);
		add("noir", new FilterBuilder().grayScale().contrast(1.6).brightness(-15), 0, R.drawable.grain2, R.drawable.sample_13);
		// Added straight to the effect list and not through add, so the blur gets no gallery entry
		// and follows every gallery effect.
		PHOTO_EFFECTS.add(new PhotoEffect("blur", new FilterBuilder().blur(false).build()));
	}

	private static void add(String name, FilterBuilder filter, int frame, int grain, int sample) {
		// The filter is built once here, and the same PhotoEffect instance is shared by both
		// lists.
		PhotoEffect photoEffect = new PhotoEffect(name, filter.build());
		PHOTO_EFFECTS.add(photoEffect);
		FULL_EFFECTS.add(new PhotoEffectFrameGrain(photoEffect, frame, grain, sample));
	}

	public static List<PhotoEffect> getPhotoEffects() {
		// A copy, so callers may reorder or extend it without changing the registry; the effect
		// objects themselves are shared.
		return new ArrayList<PhotoEffect>(PHOTO_EFFECTS);
	}

	/**
	 * null for an unknown (or null) name.
	 */
	public static PhotoEffect getPhotoEffect(String name) {
		for (PhotoEffect photoEffect : PHOTO_EFFECTS) {
			// Calling equals on the stored name means a null argument just fails to match; the
			// first matching name wins.
			if (photoEffect.getName().equals(name)) {
				return photoEffect;
			}
		}
		return null;
	}

	public static List<PhotoEffectFrameGrain> getFullEffects() {
		return new ArrayList<PhotoEffectFrameGrain>(FULL_EFFECTS);
	}
}
