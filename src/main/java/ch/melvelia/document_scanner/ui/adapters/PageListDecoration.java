package ch.melvelia.document_scanner.ui.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal spacing between pages; the first and last items get five times the offset on their
 * outer side so they can sit further in from the list edges.
 */
public class PageListDecoration extends RecyclerView.ItemDecoration {

    private int pxOffset;

    /**
     * create a instance for an item decoration to have some spacing between the items in a recyclerview
     *
     * @param pxOffset desired space
     */
    public PageListDecoration(int pxOffset) {
        this.pxOffset = pxOffset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        //set the offset for a item
        final int itemPosition = parent.getChildAdapterPosition(view);
        // Example: with pxOffset 10, the first item gets 50 px on the left and 10 px on the right,
        // and the last item gets 10 px on the left and 50 px on the right. A single item gets 50
        // px on both sides.
        outRect.set(itemPosition == 0 ? this.pxOffset*5 : this.pxOffset, 0, itemPosition == state.getItemCount() - 1 ? this.pxOffset*5 : this.pxOffset, 0);

    }
}
