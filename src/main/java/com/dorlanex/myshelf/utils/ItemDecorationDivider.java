/*
 * Pairs getItemOffsets, which opens a gap before each item after adapter position 0, with
 * onDrawOver, which paints the theme divider into that gap for each attached child after the
 * first. Both read the orientation from the LinearLayoutManager. They use gaps above items in a
 * vertical list and to their left in a horizontal one. When the context is null or the theme gives
 * no divider drawable, the field stays null, and no gap is opened and nothing is drawn.
 */
package com.dorlanex.myshelf.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

// Draws the theme's list divider before every item except the first one
public class ItemDecorationDivider extends RecyclerView.ItemDecoration {
    private Drawable divider;

    public ItemDecorationDivider(Context context) {
        if (context != null) {
            // Reads android:attr/listDivider from the context's theme, and the TypedArray is
            // recycled once the drawable is taken from it.
            TypedArray a = context.obtainStyledAttributes(null, new int[] { android.R.attr.listDivider });
            divider = a.getDrawable(0);
            a.recycle();
        }
    }

    private int getOrientation(RecyclerView parent) {
        if (!(parent.getLayoutManager() instanceof LinearLayoutManager)) {
            // Both callbacks call this, so a layout manager that is neither a LinearLayoutManager
            // nor a subclass of it fails at the first layout pass.
            throw new IllegalStateException(
                    "ItemDecorationDivider can only be used with a LinearLayoutManager.");
        }

        return ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (divider == null) return;

        // Views for which parent.getChildAdapterPosition returns below 1 get no offset, so no gap opens before them.
        if (parent.getChildAdapterPosition(view) < 1) return;

        int orientation = getOrientation(parent);
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.top = divider.getIntrinsicHeight();
        } else {
            outRect.left = divider.getIntrinsicWidth();
        }

    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            super.onDrawOver(canvas, parent, state);
            return;
        }

        int orientation = getOrientation(parent);
        if (orientation == LinearLayoutManager.VERTICAL) {
            // The divider spans the full width inside the parent's horizontal padding.
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            // Starts at child 1, so no divider is drawn above the first attached child. It fills the
            // gap getItemOffsets leaves above the child. Example: top 100, topMargin 8 and
            // divHeight 2 give a band from 90 to 92.
            for (int i = 1; i<childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                int divHeight = divider.getIntrinsicHeight();
                int top = child.getTop() - params.topMargin - divHeight;
                int bottom = top + divHeight;
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            for (int i = 1; i<childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                int divWidth = divider.getIntrinsicWidth();
                // Mirrors the vertical case along x: child left 200, leftMargin 4 and divWidth 2
                // place the band from 194 to 196, between the top and bottom padding.
                int left = child.getLeft() - params.leftMargin - divWidth;
                int right = left + divWidth;
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
    }
}
