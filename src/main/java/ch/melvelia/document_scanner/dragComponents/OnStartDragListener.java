package ch.melvelia.document_scanner.dragComponents;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Callback used to start a drag for a given item.
 */
public interface OnStartDragListener {

    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
