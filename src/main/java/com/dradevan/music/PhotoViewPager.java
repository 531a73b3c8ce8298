package com.dradevan.music;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/*
 * The viewer's pager. Once it settles on a page, it registers that page's photo for the
 * activity's context menu.
 */
public class PhotoViewPager extends ViewPager {

    /**
     * The shown page's photo, registered for the context menu; null after another page is
     * selected, until the pager settles on it.
     */
    View shownPage;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        registerShownPhoto();
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        if (offsetPixels == 0) {
            registerShownPhoto();
        }
    }

    private void registerShownPhoto() {
        if (shownPage == null && getContext() instanceof Activity) {
            // settled: the shown page is the one at the scroll position
            for (int i = 0; i < getChildCount(); i++) {
                View page = getChildAt(i);
                if (page.getWidth() > 0 && page.getLeft() == getScrollX()) {
                    shownPage = page;
                    ((Activity) getContext()).registerForContextMenu(page);
                }
            }
        }
    }

}
