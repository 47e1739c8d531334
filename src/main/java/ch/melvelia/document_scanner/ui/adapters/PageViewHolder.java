/*
 * Shows one page of the horizontal page list: its thumbnail, a progress bar and a button that
 * opens the zoom overlay. updateWithPage shows the page's thumbnail once processing is finished
 * and the progress bar otherwise; a null page leaves the views as they were. onItemSelected and
 * onItemClear are the drag callbacks: the first dims the item while it is held and the second
 * restores it. Each records the item's size the first time it runs.
 */
package ch.melvelia.document_scanner.ui.adapters;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import ch.melvelia.document_scanner.R;
import ch.melvelia.document_scanner.dragComponents.ItemTouchHelperViewHolder;
import ch.melvelia.document_scanner.model.SMPageModel;
import ch.melvelia.document_scanner.ui.resizeView.ScanOverviewZoomOverlay;

public class PageViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

    private static String TAG = "Recycler";
    /**
     * Item size taken from the laid-out item view on the first drag callback; null until then, and
     * never replaced afterwards.
     */
    private Point mMaxDisplaySize = null;

    public ImageView mImageView;
    private ProgressBar mProgressBar;

    /**
     * super class constructor.
     *
     * @param parentView the item view of the recyclerview
     */
    public PageViewHolder(View parentView) {
        super(parentView);


        mImageView = parentView.findViewById(R.id.page_item_image);
        mProgressBar = parentView.findViewById(R.id.page_item_progress_bar);
        ImageButton showFullscreenImageButton = parentView.findViewById(R.id.page_item_fullscreen);

        showFullscreenImageButton.setOnClickListener(view -> {
            showOverlay();
        });

    }

    private void showOverlay(){
        // The overlay is searched under the parent of the RecyclerView, so the item must be
        // attached to a list whose parent layout contains scanCapturedOverlay; a detached item has
        // no parent to search from.
        ScanOverviewZoomOverlay scanCapturedOverlay = ((ViewGroup) itemView.getParent().getParent()).findViewById(R.id.scanCapturedOverlay);
        scanCapturedOverlay.showOverlay();
    }

    public void updateWithPage(SMPageModel page) {
        Log.d(TAG, "updateWithPage: ");
        // A null page (the adapter passes one for a position past the page list) returns early and
        // keeps whatever the holder showed before.
        if (page == null)
            return;

        if (page.isFinished()) {
            mProgressBar.setVisibility(View.INVISIBLE);
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // With inJustDecodeBounds only the cropped image's dimensions are read into bmOptions;
            // no pixels are decoded and no bitmap is returned.
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(page.getCroppedImage().getAbsolutePath(), bmOptions);
            //clear the image first so the thumbnail is loaded again
            mImageView.setImageURI(null);

            mImageView.setImageURI(Uri.fromFile(page.getThumbNail()));
        } else {
            // An unfinished page only gets the progress bar; the image view keeps its previous
            // content underneath.
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemSelected() {

        if (mMaxDisplaySize == null) {
            mMaxDisplaySize = new Point(itemView.getWidth(), itemView.getHeight());
            Log.d(TAG, "onItemSelected: point: " + mMaxDisplaySize);
        }

        // Half opacity marks the item that is being dragged until onItemClear sets it back to
        // fully opaque.
        itemView.setAlpha(0.5f);
    }

    @Override
    public void onItemClear() {

        if (mMaxDisplaySize == null) {
            mMaxDisplaySize = new Point(itemView.getWidth(), itemView.getHeight());
            Log.d(TAG, "OnItemclear: point: " + mMaxDisplaySize);
        }

        itemView.setAlpha(1.0f);

    }
}
