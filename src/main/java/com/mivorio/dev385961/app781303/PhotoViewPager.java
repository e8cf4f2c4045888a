/*
 * A ViewPager subclass that adds only a package-visible pendingState field and the two
 * constructors used from code and from XML layouts.
 */
package com.mivorio.dev385961.app781303;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The gallery's pager of photos (photo_main's "pager"). */
public class PhotoViewPager extends ViewPager
{
    /**
     * State the pager is yet to apply; the gallery clears it once a page is selected (nothing in
     * the app sets it).
     */
    Parcelable pendingState;

    public PhotoViewPager(Context context)
    {
        super(context);
    }

    /**
     * The layout inflater calls this constructor for a pager declared in XML.
     */
    public PhotoViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
