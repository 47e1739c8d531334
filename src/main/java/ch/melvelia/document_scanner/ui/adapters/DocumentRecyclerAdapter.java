package ch.melvelia.document_scanner.ui.adapters;

import android.graphics.Point;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ch.melvelia.document_scanner.R;
import ch.melvelia.document_scanner.dragComponents.ItemTouchHelperAdapter;
import ch.melvelia.document_scanner.model.PageChange;
import ch.melvelia.document_scanner.model.SMDocumentModel;
import ch.melvelia.document_scanner.model.SMPageModel;
import ch.melvelia.document_scanner.model.ScanManager;
import ch.melvelia.document_scanner.notification.SMNotificationCenter;

/**
 * Adapter over the pages of the document held by the ScanManager singleton; it keeps no copy of
 * the page list, so every count and bind reads the live document.
 */
public class DocumentRecyclerAdapter extends RecyclerView.Adapter<PageViewHolder> implements ItemTouchHelperAdapter{

    private static final String TAG = DocumentRecyclerAdapter.class.getSimpleName();


    private Point mMaxDisplayingSize;
    private PageViewHolder currentViewHolder;

    public int itemHeight;
    public int itemWidth;

    /**
     * Set the maximum size any element of the recyclerview should ever occupy.
     *
     * @param maxDisplayingSize supplied maximum displaying size of the item in the recyclerView
     */
    public DocumentRecyclerAdapter(Point maxDisplayingSize) {
        setMaxDisplaySize(maxDisplayingSize);
    }

    /**
     * Recomputes itemHeight and itemWidth; items already bound keep their old size until they are
     * bound again.
     */
    public void setMaxDisplaySize(Point maxDisplayingSize) {
        mMaxDisplayingSize = maxDisplayingSize;

        //the item height is 65 % of the display height
        itemHeight = (int) (mMaxDisplayingSize.y * 0.65);
        //the item width is 75 % of the display width so the neighbouring elements stay visible
        itemWidth = (int) (mMaxDisplayingSize.x * 0.75);
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        //inflate the item layout
        View viewParent = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.page_item, parent, false);

        currentViewHolder = new PageViewHolder(viewParent);
        return currentViewHolder;
    }

    @Override
    public void onBindViewHolder(PageViewHolder holder, int position) {


        Log.d("Recycler", "onBindViewHolder: ");


        // Every item gets the same fixed size from setMaxDisplaySize, whatever size the inflated
        // layout asked for.
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        params.height = itemHeight;
        params.width = itemWidth;
        holder.itemView.setLayoutParams(params);

        SMDocumentModel document = ScanManager.getInstance().getDocument();

        SMPageModel page = null;

        //Bind the content to the view
        if (position < document.getPages().size())
            page = document.getPages().get(position);


        holder.updateWithPage(page);
        currentViewHolder = holder;
    }


    public void checkForUpdates(Object update) {
        // Adding or removing a page changes positions, so the whole list is rebound rather than a
        // single item.
        if (SMDocumentModel.Change.PAGE_ADDED == update || SMDocumentModel.Change.PAGE_REMOVED == update ) {
            notifyDataSetChanged();
        }

        if (update instanceof PageChange){
            PageChange pageChange = (PageChange) update;

            // A page that starts or finishes processing switches between the progress bar and the
            // thumbnail, so the views must be rebound.
            if (pageChange.type == PageChange.Change.PROCESSING_STARTED || pageChange.type == PageChange.Change.PROCESSING_FINISHED){
                notifyDataSetChanged();
            }
        }
    }

    /**
     * The model is reordered before notifyItemMoved, so any bind triggered by the notification
     * reads the new order; the moved page becomes the current page, and its new place is announced
     * even when it already was the current page.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        ScanManager.getInstance().getDocument().movePage(fromPosition, toPosition);
        ScanManager.getInstance().getDocument().setCurrentPageIndex(toPosition);
        SMNotificationCenter.notify(SMDocumentModel.Change.CURRENT_PAGE_CHANGED);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Removes the page from the model before notifying, so getItemCount already reflects the
     * removal. A page the document keeps (the first) is put back in its place.
     */
    @Override
    public void onItemDismiss(int position) {
        int pages = getItemCount();
        ScanManager.getInstance().getDocument().removePageAtIndex(position);
        if (getItemCount() < pages) {
            notifyItemRemoved(position);
        } else {
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemCount() {
        SMDocumentModel document = ScanManager.getInstance().getDocument();
        return document.getPages().size();
    }

}
