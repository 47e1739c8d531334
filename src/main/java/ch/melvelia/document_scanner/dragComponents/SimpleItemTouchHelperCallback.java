/*
 * Lets items be reordered by a long-press horizontal drag and removed by a vertical swipe. Moves
 * and dismissals go to the ItemTouchHelperAdapter by adapter position. While swiping, the item is
 * drawn fading with distance. Holders that implement ItemTouchHelperViewHolder are told when a
 * gesture starts (onItemSelected) and ends (onItemClear). When a gesture ends, the list scrolls to
 * the item if it is still present.
 */
package ch.melvelia.document_scanner.dragComponents;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    public static final float ALPHA_FULL = 1.0f;
    private final ItemTouchHelperAdapter mAdapter;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag works only horizontally, along the strip; a swipe goes across it, since the strip
        // itself scrolls sideways.
        final int dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        final int swipeFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        /**
         * User to make sure only Elements inside the same row/col can be replaced.
         */
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // Positions are read from the holders before the adapter reorders. Returning true tells
        // ItemTouchHelper the dragged item now sits at the target's position.
        mAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The swiped item's adapter position is handed to the adapter for removal.
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Only the swipe state is drawn here, and only along Y since swipes are vertical; dX is
        // ignored. Drags fall through to the default drawing.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = ALPHA_FULL - Math.abs(dY) / (float) viewHolder.itemView.getHeight();

            // Example: an item 200 px high swiped by dY = -50 gets alpha 1 - 50/200 = 0.75, and
            // reaches 0 at a full height of travel.
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationY(dY);

        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY,
                    actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The idle state carries no gesture start, so onItemSelected fires only when a drag or
        // swipe begins. The end of a gesture is handled in clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                ItemTouchHelperViewHolder itemViewHolder =
                        (ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Restores full opacity, since a cancelled swipe would otherwise leave a recycled view
        // partly faded.
        viewHolder.itemView.setAlpha(ALPHA_FULL);

        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ItemTouchHelperViewHolder itemViewHolder =
                    (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
        // After a drag or swipe ends the list scrolls to the item's current position; a page swiped
        // out of the list has none.
        if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            recyclerView.smoothScrollToPosition(viewHolder.getAdapterPosition());
        }
    }
}
