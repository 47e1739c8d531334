package ch.melvelia.document_scanner.dragComponents;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.melvelia.document_scanner.model.ScanManager;

public class PaginationScrollListener extends RecyclerView.OnScrollListener {

    private LinearLayoutManager linearLayoutManager;

    private int pxOffset;
    private boolean scrollingLeft;
    private boolean scrolledProgrammatically = false;

    public PaginationScrollListener(LinearLayoutManager linearLayoutManager, int pxOffset) {
        this.linearLayoutManager = linearLayoutManager;
        this.pxOffset = pxOffset;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Only the last scroll direction is kept; it decides the snap target when several items
        // are partly visible.
        scrollingLeft = dx < 0;
    }

    /**
     * If the user only partly scrolled the view snap back
     *
     * @param recyclerView the scrolled recycler view
     * @param newState the new scroll state
     */

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // A drag by the user ends in an idle state of its own, which must not be ignored
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            scrolledProgrammatically = false;
        }
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
            int lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
            int pos; // stores the final position to go to

            // We are only interested in the completely visible items, as we know that these
            // cannot be changed by the scroll: if the item isn't completely visible,
            // the scroll might just have moved it by a bit.
            int firstCompletelyVisiblePosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
            int lastCompeteVisiblePos = linearLayoutManager.findLastCompletelyVisibleItemPosition();

            // Let's try to use the direction of the user's scroll. This is not ideal, as it monitors the direction
            // of the scroll itself, not the direction of this particular recycler view, which might be fine or not.
            if (firstCompletelyVisiblePosition != RecyclerView.NO_POSITION && lastCompeteVisiblePos != RecyclerView.NO_POSITION && firstCompletelyVisiblePosition == lastCompeteVisiblePos) {
                pos = firstCompletelyVisiblePosition;
            } else if (scrollingLeft) {
                pos = firstVisiblePosition;
            } else {
                pos = lastVisiblePosition;
            }

            // Let's now do the scrolling to the position we want.
            if(scrolledProgrammatically){
                scrolledProgrammatically = false;
            }
            else {
                linearLayoutManager.smoothScrollToPosition(recyclerView, null, pos);
                // The document's current page follows the position the user snapped to.
                ScanManager.getInstance().getDocument().setCurrentPageIndex(pos);
            }
        }
    }

    public void jumpToPosition(int index) {
        scrolledProgrammatically  = true;
        // Sets the flag first so the idle state that ends a running scroll is ignored; a jump
        // itself ends in no idle state, and the user's next drag clears the flag.
        linearLayoutManager.scrollToPositionWithOffset(index, pxOffset);
    }
}
