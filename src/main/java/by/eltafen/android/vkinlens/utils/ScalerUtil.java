/*
 * Animates a LinearLayout appearing (SHOW) or disappearing (HIDE) along one or both axes, fading
 * its alpha between two levels. The constructor fixes the start and end scale factors and negative
 * right/bottom margins from the action, direction and measured size. On each frame,
 * applyTransformation scales the view through tick and moves the margins toward their targets. It
 * then asks the parent to lay out again, so neighbouring views follow the shrinking or growing
 * space. An optional pressed button is unclickable from construction until the last frame.
 */
package by.eltafen.android.vkinlens.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import by.eltafen.android.common.util.Log;

public class ScalerUtil extends Animation {

    /**
     * With any other direction value, both scales stay at 1 and no margin moves, so only the alpha
     * and visibility change.
     */
    public static final int DIRECTION_VERTICAL = 0;
    public static final int DIRECTION_HORIZONTAL = 1;
    public static final int DIRECTION_BOTH = 2;

    private int mDirection;

    private float mFromX;
    private float mToX;
    private float mFromY;
    private float mToY;
    private float mAlphaMax;
    private float mAlphaMin;
    private int mMarginFromX;
    private int mMarginToX;
    private int mMarginFromY;
    private int mMarginToY;
    private int mHeight;
    private int mWidth;
    private View mPressedButton;
    private boolean mAction;
    private LinearLayout mView;
    private LinearLayout.LayoutParams mLayoutParams;

    /**
     * Values for the action argument of the constructors.
     */
    public static final boolean SHOW = true;
    public static final boolean HIDE = false;

    /**
     * No button, and alpha 1 to 1, so the view does not fade.
     */
    public ScalerUtil(boolean action, int direction, int duration, View view) {
        this(action, direction, duration, view, null, 1f, 1f);
    }

    public ScalerUtil(boolean action, int direction, int duration, View view, View pressedButton) {
        this(action, direction, duration, view, pressedButton, 1f, 1f);
    }

    /**
     * Without a pressed button, so no view has its clickability changed.
     */
    public ScalerUtil(boolean action, int direction, int duration, View view, float fadeMax, float fadeMin) {
        this(action, direction, duration, view, null, fadeMax, fadeMin);
    }

    /**
     * The view must be a LinearLayout whose layout params are LinearLayout.LayoutParams, or the
     * casts below throw ClassCastException.
     */
    public ScalerUtil(boolean action, int direction, int duration, View view, View pressedButton, float fadeMax, float fadeMin) {
        Log.d("Scaler", "created");
        mAction = action;
        mDirection = direction;
        // mAction and mDirection must be set before these getters run, because all four read them.
        mFromX = getFromX();
        mToX = getToX();
        mFromY = getFromY();
        mToY = getToY();
        setDuration(duration);
        mView = ((LinearLayout) view);
        mLayoutParams = (LinearLayout.LayoutParams)mView.getLayoutParams();
        // When either measured dimension is still zero, the view is measured here before its size
        // is read.
        if (mView.getMeasuredHeight() == 0 || mView.getMeasuredWidth() == 0)
            mView.measure(View.MeasureSpec.getSize(View.MeasureSpec.EXACTLY), View.MeasureSpec.getSize(View.MeasureSpec.EXACTLY));
        mHeight = mView.getMeasuredHeight();
        mWidth = mView.getMeasuredWidth();
        Log.d("Scaler", "Size = " + mHeight + " " + mWidth);
        // The margin getters read mWidth and mHeight, so they must run after the size is stored.
        mMarginFromY = getMarginFromY();
        mMarginToY = getMarginToY();
        mMarginFromX = getMarginFromX();
        mMarginToX = getMarginToX();
        mAlphaMax = fadeMax;
        mAlphaMin = fadeMin;
        mPressedButton = pressedButton;
        // The button stays unclickable until setButtonEnabled runs on the last frame.
        setButtonDisabled();
    }

    /**
     * Scale at the start: for a horizontal or combined show it is 0 (grows from nothing), for a
     * hide it is 1; vertical keeps X at 1.
     */
    protected float getFromX() {
        float from = 0.0f;
        switch (mDirection) {
            case DIRECTION_HORIZONTAL:
                if (!mAction)
                    from = 1.0f;
                break;
            case DIRECTION_BOTH:
                if (!mAction)
                    from = 1.0f;
                break;
            default:
                from = 1.0f;
                break;
        }
        return from;
    }

    /**
     * Scale at the end: 0 only when hiding along X, otherwise 1.
     */
    protected float getToX() {
        float to = 1.0f;
        switch (mDirection) {
            case DIRECTION_HORIZONTAL:
                if (!mAction)
                    to = 0.0f;
                break;
            case DIRECTION_BOTH:
                if (!mAction)
                    to = 0.0f;
                break;
            default:
                break;
        }
        return to;
    }

    protected float getFromY() {
        float from = 0.0f;
        switch (mDirection) {
            case DIRECTION_VERTICAL:
                if (!mAction)
                    from = 1.0f;
                break;
            case DIRECTION_BOTH:
                if (!mAction)
                    from = 1.0f;
                break;
            default:
                from = 1.0f;
                break;
        }
        return from;
    }

    protected float getToY() {
        float to = 1.0f;
        switch (mDirection) {
            case DIRECTION_VERTICAL:
                if (!mAction)
                    to = 0.0f;
                break;
            case DIRECTION_BOTH:
                if (!mAction)
                    to = 0.0f;
                break;
            default:
                break;
        }
        return to;
    }

    /**
     * Starting right margin: width 200 and a horizontal show give 200*0 - 200 = -200; a hide or
     * vertical move gives 0.
     */
    protected int getMarginFromX() {
        return (int)(mWidth * getFromX() - mWidth);
    }

    /**
     * Target right margin: -width when hiding along X, otherwise 0, so a shown view ends with no
     * negative margin.
     */
    protected int getMarginToX() {
        int mTo = 0;
        switch (mDirection) {
            case DIRECTION_VERTICAL:

                break;
            case DIRECTION_HORIZONTAL:
                if (!mAction)
                    mTo = 0 - mWidth;
                break;
            case DIRECTION_BOTH:
                if (!mAction)
                    mTo = 0 - mWidth;
                break;
        }
        return mTo;
    }

    protected int getMarginFromY() {
        return (int)(mHeight * getFromY() - mHeight);
    }

    /**
     * Target bottom margin: -height when hiding along Y, otherwise 0.
     */
    protected int getMarginToY() {
        int mTo = 0;
        switch (mDirection) {
            case DIRECTION_VERTICAL:
                if (!mAction)
                    mTo = 0 - mHeight;
                break;
            case DIRECTION_HORIZONTAL:

                break;
            case DIRECTION_BOTH:
                if (!mAction)
                    mTo = 0 - mHeight;
                break;
        }
        return mTo;
    }

    /**
     * Linear scale per axis; an axis whose start and end are both 1 stays at 1. Example: a
     * horizontal show at time 0.5 gives sx = 0 + (1 - 0) * 0.5 = 0.5.
     */
    protected void tick(float interpolatedTime, Transformation t) {
        float sx = 1.0f;
        float sy = 1.0f;

        if (mFromX != 1.0f || mToX != 1.0f) {
            sx = mFromX + ((mToX - mFromX) * interpolatedTime);
        }
        if (mFromY != 1.0f || mToY != 1.0f) {
            sy = mFromY + ((mToY - mFromY) * interpolatedTime);
        }

        t.getMatrix().setScale(sx, sy);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        // Scaling runs on every frame, before the alpha and margin updates.
        tick(interpolatedTime, t);

        if (!mAction) {

            // Hiding fades from mAlphaMax down to mAlphaMin.
            t.setAlpha(mAlphaMax + ((mAlphaMin - mAlphaMax) * interpolatedTime));

            if (interpolatedTime < 1.0f) {
                switch (mDirection) {
                    case DIRECTION_VERTICAL:
                        moveVertical(interpolatedTime);
                        break;
                    case DIRECTION_HORIZONTAL:
                        moveHorizontal(interpolatedTime);
                        break;
                    case DIRECTION_BOTH:
                        moveBoth(interpolatedTime);
                        break;
                }

                // Margin changes only take effect after a new layout pass, which lets the siblings
                // move into the freed space.
                mView.getParent().requestLayout();

            } else {

                // Last hide frame: the view stays invisible but its margins return to 0, so it
                // holds its full size again and a later show can measure it.
                mView.setVisibility(View.INVISIBLE);
                mLayoutParams.setMargins(0, 0, 0, 0);
                mView.setLayoutParams(mLayoutParams);
                setButtonEnabled();
            }

        } else if (mAction) {

            // Showing fades from mAlphaMin up to mAlphaMax.
            t.setAlpha(mAlphaMin + ((mAlphaMax - mAlphaMin) * interpolatedTime));

            if (interpolatedTime <= 1.0f && interpolatedTime > 0.0f) {

                switch (mDirection) {
                    case DIRECTION_VERTICAL:
                        moveVertical(interpolatedTime);
                        break;
                    case DIRECTION_HORIZONTAL:
                        moveHorizontal(interpolatedTime);
                        break;
                    case DIRECTION_BOTH:
                        moveBoth(interpolatedTime);
                        break;
                }

                if (interpolatedTime == 1.0f) { //last frame
                    setButtonEnabled();
                }

                mView.getParent().requestLayout();

            } else if (interpolatedTime == 0.0f) { // first frame

                switch (mDirection) {
                    case DIRECTION_VERTICAL:
                        mLayoutParams.setMargins(0, 0, 0, mMarginFromY);
                        break;
                    case DIRECTION_HORIZONTAL:
                        mLayoutParams.setMargins(0, 0, mMarginFromX, 0);
                        break;
                    case DIRECTION_BOTH:
                        mLayoutParams.setMargins(0, 0, mMarginFromX, mMarginFromY);
                        break;
                }

                mView.setLayoutParams(mLayoutParams);

                mView.setVisibility(View.VISIBLE);

            }
        }

    }

    /**
     * Left and top margins are kept as they are; only the right and bottom margins animate.
     */
    private void moveBoth(float interpolatedTime) {
        mLayoutParams.setMargins(mLayoutParams.leftMargin, mLayoutParams.topMargin,
                newMarginX(interpolatedTime), newMarginY(interpolatedTime));
    }

    private void moveHorizontal(float interpolatedTime) {
        mLayoutParams.setMargins(mLayoutParams.leftMargin, mLayoutParams.topMargin,
                newMarginX(interpolatedTime), mLayoutParams.bottomMargin);
    }

    private void moveVertical(float interpolatedTime) {
        mLayoutParams.setMargins(mLayoutParams.leftMargin, mLayoutParams.topMargin,
                mLayoutParams.rightMargin, newMarginY(interpolatedTime));
    }

    /**
     * Example: a hide with width 200 goes from 0 to -200; at time 0.25 this gives 0 + (int)(-200 *
     * 0.25) = -50.
     */
    private int newMarginX(float interpolatedTime) {
        return mMarginFromX + ((int) ((mMarginToX - mMarginFromX) * interpolatedTime));
    }

    private int newMarginY(float interpolatedTime) {
        return mMarginFromY + ((int) ((mMarginToY - mMarginFromY) * interpolatedTime));
    }

    /**
     * A null button is allowed, and then nothing changes.
     */
    private void setButtonDisabled() {
        if (mPressedButton != null) {
            mPressedButton.setClickable(false);
        }
    }

    private void setButtonEnabled() {
        if (mPressedButton != null) {
            mPressedButton.setClickable(true);
        }
    }

}
