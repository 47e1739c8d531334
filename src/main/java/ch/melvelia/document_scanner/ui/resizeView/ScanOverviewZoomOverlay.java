/*
 * Full-screen zoom overlay for the document's current page, built from the page_zoom layout and
 * hidden until showOverlay. As a notification listener it reloads the image when the current page
 * changes or a page finishes processing, but only while hidden, so an open zoom is never swapped
 * out. hideOverlay resets the zoom and writes back the index of the page that was loaded.
 */
package ch.melvelia.document_scanner.ui.resizeView;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ch.melvelia.document_scanner.R;
import ch.melvelia.document_scanner.model.PageChange;
import ch.melvelia.document_scanner.model.SMDocumentModel;
import ch.melvelia.document_scanner.model.SMPageModel;
import ch.melvelia.document_scanner.model.ScanManager;
import ch.melvelia.document_scanner.notification.SMNotificationListener;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class ScanOverviewZoomOverlay extends RelativeLayout implements SMNotificationListener
{
    private View overlayView;
    private SubsamplingScaleImageView scaleImageView;
    private ImageButton mImageButton;
    /**
     * Index of the page last loaded by updatePage; hideOverlay writes it back to the document.
     */
    private int currentPageIndex;

    public ScanOverviewZoomOverlay(Context context)
    {
        super(context);
        this.init(context);
    }

    public ScanOverviewZoomOverlay(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        this.init(context);
    }

    private void init(Context context)
    {

        // With this layout as root the returned view is the layout itself, so showing and hiding
        // overlayView toggles the whole overlay.
        this.overlayView = inflate(context, R.layout.page_zoom, this);
        this.overlayView.setVisibility(View.INVISIBLE);

        this.scaleImageView = this.findViewById(R.id.page_zoom_image);

        this.mImageButton = this.findViewById(R.id.page_zoom_fullscreen_exit);

        this.scaleImageView.setDoubleTapZoomDpi(80);


        // Loads the current page right away, if it is finished, so the overlay has content before
        // the first notification arrives.
        this.updatePage();
        this.setCloseFullscreenListener();

    }

    public void showOverlay()
    {
        this.overlayView.setVisibility(View.VISIBLE);
        this.scaleImageView.setZoomEnabled(true);
    }

    public void hideOverlay()
    {
        // Zoom returns to the minimum scale around the current center, so the next showOverlay
        // opens fully zoomed out.
        this.scaleImageView.setScaleAndCenter(this.scaleImageView.getMinScale(), this.scaleImageView.getCenter());
        ScanManager.getInstance().getDocument().setCurrentPageIndex(this.currentPageIndex);
        this.overlayView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void dataChanged(Object o)
    {
        boolean shouldUpdate = false;

        if ((o == SMDocumentModel.Change.CURRENT_PAGE_CHANGED) ||
                ((o instanceof PageChange) && ((PageChange) o).type == PageChange.Change.PROCESSING_FINISHED)) {
            shouldUpdate = true;
        }

        if (shouldUpdate && (this.overlayView.getVisibility() != View.VISIBLE)) {
            // post queues updatePage on this view's UI thread, whichever thread sent the
            // notification.
            post(() -> updatePage());
        }
    }

    private void updatePage()
    {
        SMPageModel currentPage = ScanManager.getInstance().getDocument().getCurrentPage();
        // Unfinished pages are skipped here; the PROCESSING_FINISHED notification loads them
        // later.
        if ((currentPage == null)  || !currentPage.isFinished()) {
                return;
        }

        this.currentPageIndex = ScanManager.getInstance().getDocument().getCurrentPageIndex();

        // Only read the image dimensions, the bitmap itself is not decoded
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(currentPage.getCroppedImage().getAbsolutePath(), options);

        // When the file cannot be decoded both sizes are -1, so the sum is not positive and the
        // previous image stays.
        if((options.outWidth + options.outHeight) > 0) {

            // The thumbnail serves as a preview while the cropped image loads in tiles; the
            // library requires the full image dimensions whenever a preview is given.
            this.scaleImageView.setImage(ImageSource
                            .uri(currentPage.getCroppedImage().getAbsolutePath())
                            .dimensions(options.outWidth, options.outHeight),
                    ImageSource.uri(currentPage.getThumbNail().getAbsolutePath()));
        }
    }


    private void setCloseFullscreenListener()
    {
        mImageButton.setOnClickListener(view -> hideOverlay());
    }
}
