// Stand-in for mcxtzhang's indexlib SuspensionDecoration (the library is only on JitPack), not the real library.
// Draws a letter header above the first item of each index letter, and keeps the current letter's header
// pinned at the top of the list. c(..) = setmDatas.
package com.mcxtzhang.indexlib.suspension;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mcxtzhang.indexlib.IndexBar.bean.BaseIndexPinyinBean;

import java.util.List;

public class SuspensionDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int titleHeight;
    private final float padding;
    private List<?> data;

    public SuspensionDecoration(Context context, List<?> data) {
        this.data = data;
        float density = context.getResources().getDisplayMetrics().density;
        titleHeight = (int) (30 * density);
        padding = 16 * density;
        paint.setTextSize(16 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public SuspensionDecoration c(List<?> data) {
        this.data = data;
        return this;
    }

    private String tag(int position) {
        return BaseIndexPinyinBean.tagOf(data.get(position));
    }

    private boolean startsGroup(int position) {
        return position == 0 || !tag(position).equals(tag(position - 1));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position >= 0 && position < data.size() && startsGroup(position)) {
            outRect.set(0, titleHeight, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int n = 0; n < parent.getChildCount(); n++) {
            View child = parent.getChildAt(n);
            int position = parent.getChildAdapterPosition(child);
            if (position >= 0 && position < data.size() && startsGroup(position)) {
                drawTitle(c, parent, child.getTop() - titleHeight, tag(position));
            }
        }
    }

    /**
     * The header pinned at the top stays in place while the next letter's header scrolls up
     * beneath it. In mcxtzhang's indexlib, onDrawOver instead moves the pinned header up as the
     * next group's first item reaches it, so the incoming header pushes it off.
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildCount() == 0) return;
        int position = parent.getChildAdapterPosition(parent.getChildAt(0));
        if (position >= 0 && position < data.size()) {
            drawTitle(c, parent, parent.getPaddingTop(), tag(position));
        }
    }

    private void drawTitle(Canvas c, RecyclerView parent, int top, String letter) {
        paint.setColor(Color.rgb(0xee, 0xee, 0xee));
        c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + titleHeight, paint);
        paint.setColor(Color.DKGRAY);
        c.drawText(letter, parent.getPaddingLeft() + padding, top + titleHeight / 2f + paint.getTextSize() / 3, paint);
    }
}
