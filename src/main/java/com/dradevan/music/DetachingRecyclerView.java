/*
 * A RecyclerView that sets its adapter to null whenever it leaves the window, so the adapter does
 * not stay attached to the detached view.
 */
package com.dradevan.music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/*
 * RecyclerView that clears its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The true flag makes RecyclerView remove and recycle its current child views as the
        // adapter is cleared.
        swapAdapter(null, true);
    }
}
