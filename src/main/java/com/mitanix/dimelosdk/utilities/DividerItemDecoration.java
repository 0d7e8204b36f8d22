/*
 * Adds a gap of 2 dp to the right of every item, the last one included.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a small space after each image of the gallery strip.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final int mSpace;

    public DividerItemDecoration(Context context) {
        // Converts 2 dp to whole pixels: at density 2.625 this is 5.25, rounded to 5.
        mSpace = Math.round(2 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, mSpace, 0);
    }
}
