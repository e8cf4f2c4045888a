/*
 * Paints one drawable over the window insets around a RelativeLayout's content. The drawable is
 * read from attributes when the view is built. Each fitSystemWindows call copies the insets, sets
 * the drawing flag from whether the drawable exists and requests a redraw. draw then covers the
 * top, bottom, left and right inset strips after the children, while attachment controls the
 * drawable's callback.
 */
package com.mivorio.dev385961.app781303;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e. the area
 * above UI chrome (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrimDrawable;

    private Rect insets;
    private Rect bounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs, defStyle);
    }

    /**
     * This shares the ScrimInsetsFrameLayout styleable with the other scrim layouts. A null array
     * leaves the drawable null.
     */
    private void initFromAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array == null) {
            return;
        }
        scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();

        // Drawing starts disabled because nothing can be painted before insets are known.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Both inset rect and drawable are needed, otherwise only the normal content is drawn.
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Because of the scroll offset, the strips stay at the screen edges while content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            bounds.set(0, 0, width, insets.top);
            // The top and bottom strips take full corners, and the left and right strips fill only
            // the height between them. For example, with width 1080 and a right inset of 42, the
            // right strip spans x 1038 to 1080.
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Bottom
            bounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Left
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Right
            bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied rather than kept as the caller's object.
        this.insets = new Rect(insets);
        // Returning true consumes the insets, so child views are not offset by them. A drawable is
        // required before drawing is enabled.
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The view is the drawable's callback while attached, and that callback is cleared on
        // detach.
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public interface InsetsCallback {
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
