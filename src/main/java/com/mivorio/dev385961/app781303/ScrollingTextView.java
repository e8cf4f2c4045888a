/*
 * A TextView that always says it is focused and ignores focus and window-focus losses. TextView's
 * marquee scrolling depends on focus, so the text keeps scrolling even when another view takes
 * focus.
 */
package com.mivorio.dev385961.app781303;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A {@link android.widget.TextView} which always reports itself as focused, and only passes on
 * focus changes when focus is gained.
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Always true, whatever the real focus state is.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // A focus loss never reaches TextView, so whatever TextView does on losing focus does not
        // run.
        if(gainFocus)
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // A window focus loss is also dropped, while a gain passes through normally.
        if(hasWindowFocus)
            super.onWindowFocusChanged(hasWindowFocus);
    }


}
