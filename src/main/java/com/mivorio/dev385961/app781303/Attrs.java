package com.mivorio.dev385961.app781303;

/** The app's styleables, as the custom views read them. */
public final class Attrs
{
    private Attrs() {}

    public static final class Styleables
    {
        private Styleables() {}

        /** Index 0: the scrim drawn over the insets. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
