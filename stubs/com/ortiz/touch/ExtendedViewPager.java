/*
 * Adds nothing to ViewPager, and unlike the library's class it has no constructor that takes only
 * a Context.
 */
package com.ortiz.touch;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Stand-in for the ExtendedViewPager of the TouchImageView library, covering only what this app
 * calls. The support library's ViewPager already asks each page's views canScrollHorizontally
 * before it turns the page, and TouchImageView answers true while a zoomed image can still pan
 * that way, so a zoomed image pans first and the page turns once its edge is reached.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
