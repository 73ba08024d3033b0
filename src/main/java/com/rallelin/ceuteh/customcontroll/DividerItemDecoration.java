/*
 * Reads the theme's list divider drawable once, then reserves a gap after every item in
 * getItemOffsets and paints the divider into that gap in onDraw. Both methods take the thickness
 * from size(), so the reserved gap and the painted strip always match: the drawable's intrinsic
 * height for VERTICAL, its width otherwise.
 */
package com.rallelin.ceuteh.customcontroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Draws the list divider after each item: on its right (HORIZONTAL) or below it (VERTICAL). */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int orientation;

    public DividerItemDecoration(Context context, int orientation) {
        // Only one attribute is requested, so index 0 is listDivider; recycle hands the TypedArray
        // back once the drawable is read.
        android.content.res.TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // A theme without a list divider draws nothing, and size() then gives zero offsets too.
        if (divider == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The strip starts at the child's bottom edge, inside the gap that getItemOffsets
                // added below it.
                divider.setBounds(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + size());
            } else {
                divider.setBounds(child.getRight(), child.getTop(), child.getRight() + size(), child.getBottom());
            }
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, size());
        } else {
            outRect.set(0, 0, size(), 0);
        }
    }

    private int size() {
        // Math.max(1, ...) keeps a 1-pixel line when the intrinsic size is unknown: a
        // ColorDrawable reports -1, which becomes 1.
        return divider == null ? 0 : Math.max(1, orientation == LinearLayoutManager.VERTICAL
                ? divider.getIntrinsicHeight() : divider.getIntrinsicWidth());
    }
}
