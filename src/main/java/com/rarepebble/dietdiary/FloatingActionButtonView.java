/*
 * Draws a round button with a drop shadow behind its image drawable, darkens it while a touch is
 * held, and scales it in or out to show or hide it. The constructor derives both radii from
 * dimension resources and builds two paints that share one shadow layer. onMeasure sizes the view
 * to the shadow circle, and onDraw fills that circle with whichever paint onTouchEvent last chose,
 * then centres the drawable on it. The view starts at scale zero with mHidden true, so it stays
 * invisible until showFloatingActionButton is called, and show and hide only animate when the flag
 * says the state really changes.
 */
package com.rarepebble.dietdiary;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import com.rarepebble.dietdiary.util.Resources;

/**
 * Implements a floating action button.
 */
public class FloatingActionButtonView extends AppCompatImageView {

    private final Paint normalPaint;
    private final Paint pressedPaint;
    private Paint currentPaint;
    private float buttonRadius;
    /**
     * shadowRadius adds twice the elevation to the button radius so the shadow, blurred by
     * elevation and shifted down by it, still fits in the view; for example a 56px diameter and
     * 6px elevation give radius 28, shadowRadius 40 and an 80 by 80 view.
     */
    private float shadowRadius;

    static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator();
    static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();

    /**
     * Holds the state most recently requested, not the current scale; it starts true to match the
     * zero scale set in the constructor.
     */
    boolean mHidden = true;

    public FloatingActionButtonView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        buttonRadius = Resources.getPixelsForDimension(getContext(), R.dimen.floating_action_button_diameter) / 2;
        final float elevation = Resources.getPixelsForDimension(getContext(), R.dimen.floating_action_button_elevation);
        shadowRadius = buttonRadius + 2 * elevation;

        setClickable(true);
        setWillNotDraw(false);
        // Software layer so the shadow layer is drawn.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        int normalColour = Resources.getColourForAttribute(getContext(), androidx.appcompat.R.attr.colorPrimary);
        int pressedColour = Resources.getColourForAttribute(getContext(), androidx.appcompat.R.attr.colorPrimaryDark);

        normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        normalPaint.setColor(normalColour);
        normalPaint.setStyle(Paint.Style.FILL);
        normalPaint.setShadowLayer(elevation, 0, elevation, Color.argb(100, 0, 0, 0));

        // Copying normalPaint keeps anti-aliasing, the fill style and the shadow layer, so the two
        // paints differ only in colour.
        pressedPaint = new Paint(normalPaint);
        pressedPaint.setColor(pressedColour);

        currentPaint = normalPaint;

        // Default to hidden.
        setScaleX(0);
        setScaleY(0);

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, so the view is always a square one shadow diameter wide,
        // whatever the layout asks for.
        setMeasuredDimension((int)(shadowRadius * 2), (int)(shadowRadius * 2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Centring the circle at shadowRadius on both axes places it in the middle of the view and
        // leaves room for the shadow on every side.
        canvas.drawCircle(shadowRadius, shadowRadius, buttonRadius, currentPaint);

        Drawable drawable = getDrawable();
        int drawableSize = drawable.getIntrinsicWidth();
        // The drawable's intrinsic width is used for both sides and the view's width for both
        // margins, centring a square icon; for example width 80 and a 24px icon give a margin of
        // 28.
        int margin = (getWidth() - drawableSize) / 2;
        drawable.setBounds(margin, margin, margin + drawableSize, margin + drawableSize);
        drawable.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Cancel is handled like up so that a gesture taken over elsewhere does not leave the
        // button stuck in the pressed colour; move events keep the current paint.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            currentPaint = normalPaint;
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            currentPaint = pressedPaint;
            invalidate();
        }
        // Passing the event on keeps the normal click handling, which is how the OnClickListener
        // set by the activity fires.
        return super.onTouchEvent(event);
    }

    /** Hide the Floating Action Button */
    public void hideFloatingActionButton() {
        if ( !mHidden ) {
            // Create animation for scaling X axis from 1 to 0
            ObjectAnimator scaleXAnimation = ObjectAnimator.ofFloat(this, "scaleX", 1F, 0F);

            // Create animation for scaling Y axis from 1 to 0
            ObjectAnimator scaleYAnimation = ObjectAnimator.ofFloat(this, "scaleY", 1F, 0F);

            // Create animation set to play both animations at the same time
            AnimatorSet animationSet = new AnimatorSet();
            animationSet.playTogether(scaleXAnimation, scaleYAnimation);
            // Hiding uses a short 100ms accelerating shrink, while showing uses a 200ms overshoot
            // that briefly grows past full size.
            animationSet.setInterpolator(accelerateInterpolator);
            animationSet.setDuration(100);
            animationSet.start();

            // The flag changes as soon as the animation starts, so a show request during a running
            // hide starts a new grow from zero at once.
            mHidden = true;
        }
    }

    /** Show the Floating Action Button */
    public void showFloatingActionButton() {
        if ( mHidden ) {
            // Create animation for scaling X axis from 0 to 1
            ObjectAnimator scaleXAnimation = ObjectAnimator.ofFloat(this, "scaleX", 0F, 1F);

            // Create animation for scaling Y axis from 0 to 1
            ObjectAnimator scaleYAnimation = ObjectAnimator.ofFloat(this, "scaleY", 0F, 1F);

            // Create animation set to play both animations at the same time
            AnimatorSet animationSet = new AnimatorSet();
            animationSet.playTogether(scaleXAnimation, scaleYAnimation);
            animationSet.setInterpolator(overshootInterpolator);
            animationSet.setDuration(200);
            animationSet.start();

            mHidden = false;
        }
    }

    public boolean isHidden() {
        return mHidden;
    }
}
