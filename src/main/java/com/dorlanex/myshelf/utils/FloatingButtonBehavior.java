/*
 * Hides a floating action button while content scrolls forward and shows it again when content
 * scrolls back, by reacting to nested scroll events from the CoordinatorLayout.
 */
package com.dorlanex.myshelf.utils;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class FloatingButtonBehavior extends FloatingActionButton.Behavior {
    /**
     * CoordinatorLayout calls this (Context, AttributeSet) constructor when the behavior is named
     * in a layout's XML.
     */
    public FloatingButtonBehavior(Context context, AttributeSet attrs) {
    }
    
    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
    
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    
        // A positive dyConsumed means the content moved toward its end, so the button hides; a
        // negative one while the button is not visible brings it back.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    // A GONE child gets no more nested scrolls, so the hidden button stays
                    // INVISIBLE to be shown again on the way up.
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            child.show();
        }
    }
    
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // Accepts both vertical and horizontal nested scrolls so that onNestedScroll is called;
        // only dyConsumed acts on the button, so a purely horizontal scroll changes nothing.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || nestedScrollAxes == ViewCompat.SCROLL_AXIS_HORIZONTAL || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }
}
