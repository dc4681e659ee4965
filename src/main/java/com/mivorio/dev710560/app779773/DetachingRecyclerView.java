/*
 * A RecyclerView that drops its adapter on detach, so a detached view stops holding the adapter;
 * the constructors only pass their arguments to the superclass.
 */
package com.mivorio.dev710560.app779773;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// Releases the adapter once the view is detached from its window.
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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views; super runs first so the normal
        // detach work completes before the adapter goes.
        swapAdapter(null, true);
    }

}
