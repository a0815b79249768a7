/*
 * Adds a divider taken from the theme's listDivider attribute after each RecyclerView item.
 * getItemOffsets loads the drawable on first use and reserves room for it, and onDraw then paints
 * it into that room; orientation 0 gives a horizontal line below each child, any other value a
 * vertical line to its right. onDraw relies on the drawable loaded by getItemOffsets, which
 * RecyclerView calls during layout before drawing.
 */
package com.tortarix.ipcam.android.commutil;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class MyDecoration extends RecyclerView.ItemDecoration {
    /**
     * Single-attribute array, so index 0 in getItemOffsets is listDivider.
     */
    public static final int[] ATTRS = {
            android.R.attr.listDivider
    };
    private Drawable divider;
    private int orientation;

    /**
     * Each visible child gets a line spanning the list's width inside its left and right padding,
     * starting just under the child's bottom margin and as tall as the drawable's intrinsic
     * height.
     */
    public void drawVertical(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    /**
     * Mirror of drawVertical: a strip just right of each child's right margin, as wide as the
     * drawable's intrinsic width, spanning the padded height.
     */
    public void drawHorizontal(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Loaded once from the parent's theme and kept; the TypedArray is recycled right after
        // reading.
        if (divider == null) {
            TypedArray a = parent.getContext().obtainStyledAttributes(ATTRS);
            divider = a.getDrawable(0);
            a.recycle();
        }
        // With a divider 2 pixels high and orientation 0, each item gets 2 pixels of bottom
        // offset, which drawVertical then fills.
        if (orientation == 0) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == 0) {
            drawVertical(c, parent, state);
        } else {
            drawHorizontal(c, parent, state);
        }
    }


}
