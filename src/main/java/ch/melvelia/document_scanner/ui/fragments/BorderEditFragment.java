/*
 * Lets the user adjust the four corner borders of the current page over its raw thumbnail.
 * onCreateView puts the thumbnail behind a transparent BorderEditSurfaceView and wires a
 * magnifying glass to it. Once the image view is measured, a one-shot pre-draw listener calls
 * resizeSurfaceViewCallback, which fits the surface exactly over the displayed image and places
 * the borders from the page's scan result. The header, set up on each resume, routes back and save
 * clicks to onClick. Saving stores the edited corners as the page's cropping rectangle,
 * reprocesses the document and leaves the screen, while reset reloads the corners from the page
 * model.
 */
package ch.melvelia.document_scanner.ui.fragments;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ch.melvelia.document_scanner.R;
import ch.melvelia.document_scanner.camera.ImageProcessingManager;
import ch.melvelia.document_scanner.factory.SMDocumentScannerFactory;
import ch.melvelia.document_scanner.factory.SML10n;
import ch.melvelia.document_scanner.factory.TranslationKeys;
import ch.melvelia.document_scanner.model.SMPageModel;
import ch.melvelia.document_scanner.model.ScanManager;
import ch.melvelia.document_scanner.notification.SMNotifiableFragment;
import ch.melvelia.document_scanner.scanBorderEdit.BorderEditSurfaceView;
import ch.melvelia.document_scanner.scanBorderEdit.MagnifyingGlassSurfaceView;
import ch.melvelia.document_scanner.ui.header.HeaderModel;

import java.util.ArrayList;

import org.opencv.core.Point;

public class BorderEditFragment extends SMNotifiableFragment implements View.OnClickListener {

    private static final String TAG = BorderEditFragment.class.getSimpleName();
    private ImageView mBGImagePanel;
    private BorderEditSurfaceView mBorderSurface;
    private MagnifyingGlassSurfaceView mGlass;

    private Button reset;
    private SML10n translator;


    private HeaderModel headerModel;

    public BorderEditFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_border_edit, container, false);

        translator = SML10n.getSharedInstance();

        reset = rootView.findViewById(R.id.buttonBorderEditReset);
        reset.setOnClickListener(this);


        // The reset button loses its background only when the UI settings disable button
        // backgrounds for border editing.
        if(!SMDocumentScannerFactory.getSharedInstance().getUiSettings().editBorderShowButtonBackground)
            reset.setBackgroundColor(Color.TRANSPARENT);


        // Filled and committed in setUpHeader on every resume, not here.
        headerModel = new HeaderModel();

        mBorderSurface = rootView.findViewById(R.id.surfaceView);
        mGlass = rootView.findViewById(R.id.magnifyingGlass);

        mGlass.scalingFactor = 1.5f;

        // The border surface keeps a reference to the glass so the two views are driven together.
        mBorderSurface.magnGlass = mGlass;

        //Set the backgroundImage
        final ImageView bgImagePanel = rootView.findViewById(R.id.surfaceViewBackgroundImage);

        // The page being edited is the document's current page; the thumbnail, the glass bitmap,
        // the borders and the saved rectangle all read it through getCurrentPage.
        SMPageModel page = ScanManager.getInstance().getDocument().getCurrentPage();
        bgImagePanel.setImageURI(Uri.parse(page.getRawThumbNail().getAbsolutePath()));

        mBGImagePanel = bgImagePanel;
        // The glass gets its own decoded bitmap of the same thumbnail, so its magnified view
        // matches the background image.
        mGlass.mImage = BitmapFactory.decodeFile(page.getRawThumbNail().getAbsolutePath());
        mGlass.canvasBackground = getResources().getColor(R.color.scannerBackgroundColor);


        // Measured sizes are still zero in onCreateView, so the surface can only be fitted just
        // before the first draw, after layout has run.
        bgImagePanel.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                // Removing the listener first makes the resize run once instead of before every
                // frame.
                bgImagePanel.getViewTreeObserver().removeOnPreDrawListener(this);

                int backgroundImageHeight = bgImagePanel.getMeasuredHeight();

                int backgroundImageWidth = bgImagePanel.getMeasuredWidth();

                resizeSurfaceViewCallback(backgroundImageWidth, backgroundImageHeight);

                // Returning true lets this first draw go ahead.
                return true;
            }
        });

        mGlass.setVisibility(View.INVISIBLE);


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The label is set on every resume so it always comes from the translator's current texts.
        reset.setText(translator.getWord(TranslationKeys.SMLabelBorderEditReset));
        setUpHeader();
    }

    /**
     * Registers this fragment for header clicks, so onClick also receives the save and back
     * buttons, and commits the header after all its values are set.
     */
    private void setUpHeader() {
        headerModel.setBackButtonImageResourceId(R.drawable.sm_icon_back);

        headerModel.registerClickListener(this);

        // The title uses a one-based page number; for current index 1 in a five-page document it
        // reads the translated page label followed by "2 / 5".
        String title = translator.getWord(TranslationKeys.SMLabelPage)
                + " "
                + (ScanManager.getInstance().getDocument().getCurrentPageIndex() + 1)
                + " / "
                + ScanManager.getInstance().getDocument().getPages().size();

        headerModel.setTitle(title);
        headerModel.setShowSave(true);

        headerModel.commit();
    }


    /**
     * This is called to resize the surfaceView so its the size of the document
     * This callback sets the size of the surfaceView so its the size of the document and than calls the positioning of the borders
     *
     * @param width  the width of the layout that contains the view of the document
     * @param height the height of the layout that contains the view of the document
     */
    public void resizeSurfaceViewCallback(int width, int height) {
        //resize and reposition the transparent surfaceview

        final double screenwidth = width;

        final double screenheight = height;

        // The drawable's intrinsic size gives the image's aspect ratio; the scaling below relates
        // it to the measured layout.
        final double imageHeight = mBGImagePanel.getDrawable().getIntrinsicHeight();
        final double imageWidth = mBGImagePanel.getDrawable().getIntrinsicWidth();

        // Example: layout 1080x1500, image 600x800 gives factors 1.875 (height) and 1.8 (width);
        // the smaller 1.8 yields a surface of 1080x1440, so deltaX is 0 and deltaY is (1500 -
        // 1440) / 2 = 30.
        double scalingfactorH = screenheight / imageHeight;
        double scalingfactorW = screenwidth / imageWidth;

        //take the smaller factor so the whole image fits, and scale both sides the same
        double minimumScalingFactor = Math.min(scalingfactorH, scalingfactorW);

        final int surfaceWidth = (int) (imageWidth * minimumScalingFactor);
        final int surfaceHeight = (int) (imageHeight * minimumScalingFactor);

        //We know how we need to scale, next: where to move the surface view (find out how much the image is moved in the view)
        int deltaX = (int) ((screenwidth - surfaceWidth) / 2.0);
        // The leftover space is split equally on both sides, so the surface is centred in the
        // layout like the image.
        int deltaY = (int) ((screenheight - surfaceHeight) / 2.0);

        //offsets are never negative
        if (deltaY < 0)
            deltaY = 0;
        if (deltaX < 0)
            deltaX = 0;

        Log.d(TAG, "resizeSurfaceViewCallback: " + Integer.toString((int) imageWidth) + " Width, " + Integer.toString((int) imageHeight) + " Height, " + Integer.toString(deltaX) + " MarginLeft, " + Integer.toString(deltaY) + " MarginTop");

        // The surface gets exactly the image's displayed size, offset by the centring margins;
        // these params only take effect because its parent is a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(surfaceWidth, surfaceHeight);
        layoutParams.setMargins(deltaX, deltaY, 0, 0);
        mBorderSurface.setLayoutParams(layoutParams);


        //get Points from the scanning: set Borders
        setBordersFromPageModel(surfaceWidth, surfaceHeight);


        //resize glass if it is to big
        if (surfaceWidth < (mGlass.getMeasuredWidth() * 2)) {
            // When the surface is narrower than twice the glass, the glass becomes a square of 45%
            // of the surface width; for example, a 600 px surface and a 400 px glass give a 270 px
            // glass.
            Log.d(TAG, "resizeSurfaceViewCallback: glass to big: resizing");
            int newSize = (int) (surfaceWidth * 0.45);
            mGlass.getLayoutParams().width = newSize;
            mGlass.getLayoutParams().height = newSize;
        }


        // The glass is aligned with the surface's left edge at the top of the layout; the cast
        // requires the glass's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) mGlass.getLayoutParams();
        layoutParams2.setMargins(deltaX, 0, 0, 0);
        mGlass.setLayoutParams(layoutParams2);

    }

    /**
     * Used both after layout and by reset: without a scan result the border falls back to the
     * default for the given surface size, otherwise the four detected corners are placed on that
     * size.
     */
    private void setBordersFromPageModel(int surfaceWidth, int surfaceHeight) {
        SMPageModel page = ScanManager.getInstance().getDocument().getCurrentPage();

        if (page.getScanResult() == null) {
            Log.d(TAG, "onCreateView: Scanresult is null");
            mBorderSurface.resetBorderToDefault(surfaceWidth, surfaceHeight);
        } else {

            Log.d(TAG, "onCreateView: Scanresult not null");

            Point topLeft = page.getScanResult().getTopLeft();
            Point bottomLeft = page.getScanResult().getBottomLeft();
            Point topRight = page.getScanResult().getTopRight();
            Point bottomRight = page.getScanResult().getBottomRight();

            Log.d(TAG, "onCreateView: Got the Points: " + topLeft.toString() + " , " + bottomLeft.toString() + " , " + topRight.toString() + " , " + bottomRight.toString());

            // setBorderWithPoints takes the corners in the order top-left, bottom-left,
            // bottom-right, top-right, which is not the order they are read above.
            mBorderSurface.setBorderWithPoints(topLeft, bottomLeft, bottomRight, topRight, surfaceWidth, surfaceHeight);
        }
    }

    /**
     * Notifications addressed to this fragment are ignored.
     */
    @Override
    public void fragmentDataChanged(Object object) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.buttonBorderEditReset) {
            Log.d(TAG, "onClick: resetBorder.");

            // Reset reuses the surface's current size, so it relies on resizeSurfaceViewCallback
            // having sized the surface already; until then the width and height may still be zero.
            setBordersFromPageModel(mBorderSurface.getWidth(), mBorderSurface.getHeight());
        } else if (id == R.id.imageViewSaveButton) {
            saveCropped();
        } else if (id == R.id.imageViewBackButton) {
            // The back button in the header delegates to the activity's back handling.
            getActivity().onBackPressed();
        }



    }

    /**
     * Order matters: the cropping rectangle is stored before processing starts so that processing
     * uses the edited corners, and only then does the fragment handler leave this screen.
     */
    public void saveCropped(){
        Log.d(TAG, "onClick: save Edges");
        ArrayList<PointF> points = mBorderSurface.getEdgePoints();

        //set the edge points as cropping rectangle of the current page
        SMPageModel page = ScanManager.getInstance().getDocument().getCurrentPage();
        page.setCroppingRectangle(mBorderSurface.getEdgePoints());

        //process these points
        ImageProcessingManager.getInstance().processDocument(ScanManager.getInstance().getDocument());

        FragmentStateHandler.getInstance().onBackPressed();

        Log.d(TAG, "onClick: " + points.toString());
    }
}
