/*
 * A RecyclerView that gives up its adapter whenever it leaves the window, so the detached view
 * keeps neither the adapter nor the item views it had bound.
 */
package ixrilin.unnikrishnan.songs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Detaches the adapter when this RecyclerView is detached from the window.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the item views already on screen; a later
        // setAdapter or swapAdapter is needed to show content again once the view is re-attached.
        swapAdapter(null, true);
    }
}
