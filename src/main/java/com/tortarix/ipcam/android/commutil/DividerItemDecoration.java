/*
 * Leaves a gap of dividerHeight above every item except the one at adapter position 0, so gaps
 * appear only between items and never above the first.
 */
package com.tortarix.ipcam.android.commutil;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private int dividerHeight;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildAdapterPosition(view);
        if (pos != 0) {
            outRect.top = dividerHeight;
        }
    }
}
