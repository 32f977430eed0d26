package com.mivorio.dev230101.app214419;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Extension of RecyclerView that detaches the adapter on detachment of view.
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
        // The adapter is swapped out after super returns; true recycles the current item views.
        // Reattaching shows nothing until an adapter is set again.
        super.onDetachedFromWindow();

        // remove adapter on detach
        swapAdapter(null, true);
    }
}
