/*
 * Spaces RecyclerView items by giving every item the same inset on all four sides, sized in
 * density-independent pixels and converted to pixels once, in the constructor.
 */
package com.dradevan.music;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/*
 * Leaves an even space around each item of a RecyclerView.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public SpaceItemDecoration(Context context, float dp) {
        // The float result is truncated toward zero by the cast.
        space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Each side gets half the space, so two neighbours together leave the full gap between
        // them; for example, 8dp at density 2 is 16px, giving 8px insets on each side.
        outRect.set(space / 2, space / 2, space / 2, space / 2);
    }

}
