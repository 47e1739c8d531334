package ch.melvelia.document_scanner.dragComponents;

/**
 * A view holder that is told when its item is picked up and let go.
 */
public interface ItemTouchHelperViewHolder {

    /**
     * Called when a drag or swipe picks this item up.
     */
    void onItemSelected();

    void onItemClear();
}
