/*
 * Immutable holder that bundles a PhotoEffect with frame, grain and sample values; these are boxed
 * Integers set once in the constructor and never checked, so any of them may be null.
 */
package by.eltafen.android.vkinlens.photo;

public class PhotoEffectFrameGrain {

    private PhotoEffect photoEffect;

    private Integer frame;
    private Integer grain;
    private Integer sample;

    public PhotoEffectFrameGrain(PhotoEffect photoEffect, Integer pFrame, Integer pGrain, Integer pSample) {
        this.photoEffect = photoEffect;
        this.frame = pFrame;
        this.grain = pGrain;
        this.sample = pSample;
    }

    public PhotoEffect getPhotoEffect() {
        return photoEffect;
    }

    public Integer getFrame() {
        return frame;
    }

    public Integer getGrain() {
        return grain;
    }

    public Integer getSample() {
        return sample;
    }
}
