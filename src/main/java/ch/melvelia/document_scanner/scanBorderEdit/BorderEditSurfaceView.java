/*
 * Transparent overlay that draws a four-cornered border over a scanned image and lets the user
 * drag it. The geometry lives in an SMBorderEditRectangle model, and touch events feed it begin,
 * move and end calls. Each move redraws the surface through updateUIRectangle and refreshes the
 * magnifying glass with the finger's normalized position. Callers set the border from normalized
 * points scaled by the view size and read it back normalized through getEdgePoints, which sorts
 * corners by nearness to the view's corners. magnGlass must be assigned before the first touch.
 */
package ch.melvelia.document_scanner.scanBorderEdit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ch.melvelia.document_scanner.R;

import java.util.ArrayList;

import org.opencv.core.Point;

public class BorderEditSurfaceView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
    private static final String TAG = BorderEditSurfaceView.class.getSimpleName();

    private int sizeEdgeImage = 50;
    private int sizeSideImage = 150;

    /**
     * The model is replaced rather than edited by makeNewRectangleModel, so each replacement needs
     * setBounds again, as both callers do.
     */
    private SMBorderEditRectangle rectangleModel;
    /**
     * Fallback corners in view pixels, ordered top-left, top-right, bottom-right, bottom-left;
     * used at construction and by resetBorderToDefault.
     */
    private ArrayList<PointF> resetToPoints;

    public MagnifyingGlassSurfaceView magnGlass;
    private Bitmap edgeImage;
    private Bitmap sideImage;

    private int editBorderColor;

    public BorderEditSurfaceView(Context context) {
        super(context);
        initialize(context);
    }

    public BorderEditSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public BorderEditSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);

    }

    private void initialize(Context context) {

        this.setOnTouchListener(this);
        //set has cache true
        setDrawingCacheEnabled(true);

        //setting the viewholder to this view
        getHolder().addCallback(this);

        //default points
        resetToPoints = new ArrayList<>();
        resetToPoints.add(new PointF(100f, 100f));
        resetToPoints.add(new PointF(400f, 100f));
        resetToPoints.add(new PointF(400f, 450f));
        resetToPoints.add(new PointF(100f, 450f));

        //init the rectangleModel with it
        rectangleModel = new SMBorderEditRectangle(resetToPoints.get(0), resetToPoints.get(1), resetToPoints.get(2), resetToPoints.get(3));

        //loading the images to be drawn insteand points
        edgeImage = BitmapFactory.decodeResource(getResources(), R.drawable.handler_corner);
        sideImage = BitmapFactory.decodeResource(getResources(), R.drawable.handler_side_vertical);

        //getting the color
        editBorderColor = getResources().getColor(R.color.SMEditBorderLineColor);

        // Placing the surface on top with a transparent format lets the image behind show through
        // everywhere except the drawn border.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    public void resetBorderToDefault(int width, int height) {
        makeNewRectangleModel(resetToPoints.get(0), resetToPoints.get(1), resetToPoints.get(2), resetToPoints.get(3));
        setBounds(width, height);
    }

    private void makeNewRectangleModel(PointF topLeft, PointF topRight, PointF bottomRight, PointF bottomLeft) {
        rectangleModel = new SMBorderEditRectangle(topLeft, topRight, bottomRight, bottomLeft);
        updateUIRectangle();
    }

    /**
     * Takes normalized 0..1 points: topLeft (0.1, 0.2) with w=1000 and h=800 becomes (100, 160).
     * The parameter order lists bottomLeft before bottomRight, but the model is built with
     * bottomRight third and bottomLeft fourth.
     */
    public void setBorderWithPoints(Point topLeft, Point topRight, Point bottomLeft,
                                    Point bottomRight, int w, int h) {

//       get the matched points which relate to a intial screen capture
        PointF topLeftPointF = new PointF((float) (topLeft.x * w), (float) (topLeft.y * h));
        PointF topRightPointF = new PointF((float) (topRight.x * w), (float) (topRight.y * h));
        PointF bottomRightPointF = new PointF((float) (bottomRight.x * w), (float) (bottomRight.y * h));
        PointF bottomLeftPointF = new PointF((float) (bottomLeft.x * w), (float) (bottomLeft.y * h));

//        Create new rectangle
        makeNewRectangleModel(topLeftPointF, topRightPointF, bottomRightPointF, bottomLeftPointF);
        setBounds(w, h);
    }

    /**
     * Scans linearly for the smallest Euclidean distance to edge, then removes that point from the
     * caller's list so it can't be chosen again. On a tie the earlier point wins; an empty list
     * returns null.
     */
    public PointF popNearestPoint(ArrayList<PointF> edgePointsOfRectangle, PointF edge) {
        double distance = Double.MAX_VALUE;
        PointF nearestPoint = null;
        for (int i = 0; i < edgePointsOfRectangle.size(); i++) {
            PointF point = edgePointsOfRectangle.get(i);
            double distanceEnd = Math.sqrt((edge.x - point.x) * (edge.x - point.x) + (edge.y - point.y) * (edge.y - point.y));

            if (distanceEnd < distance) {
                distance = distanceEnd;
                nearestPoint = point;
            }
        }
        edgePointsOfRectangle.remove(nearestPoint);
        return nearestPoint;
    }

    public ArrayList<PointF> getEdgePoints() {

        //        Defines sequence of a scanned Image
        //        0,0             w,0
//        *------------------*
//        |                  |                    h
//        |                  |
//        |                  |
//        *------------------*
//        0,h             w,h

//        Get the points of the rectangle, described by rectangleModel
        ArrayList<PointF> currentEdgePoints = rectangleModel.getEdgePoints();

        //        get the sorted points (topleft, bottomLeft, topRight, bottomRight)
        PointF topLeft = popNearestPoint(currentEdgePoints, new PointF(0, 0));
        // Corners are claimed greedily in this order from the points still left, so the last call
        // takes whichever point remains.
        PointF bottomLeft = popNearestPoint(currentEdgePoints, new PointF(0, this.getHeight()));
        PointF topRight = popNearestPoint(currentEdgePoints, new PointF(this.getWidth(), 0));
        PointF bottomRight = popNearestPoint(currentEdgePoints, new PointF(this.getWidth(), this.getHeight()));

        //        normalize points to a range from 0 - 1
        PointF topLeftNorm = new PointF(topLeft.x / this.getWidth(), topLeft.y / this.getHeight());
        // Divides by the current view size: x=250 in a 500-wide view gives 0.5. Before layout a
        // zero size makes the float division yield infinity or NaN.
        PointF bottomLeftNorm = new PointF(bottomLeft.x / this.getWidth(), bottomLeft.y / this.getHeight());
        PointF topRightNorm = new PointF(topRight.x / this.getWidth(), topRight.y / this.getHeight());
        PointF bottomRightNorm = new PointF(bottomRight.x / this.getWidth(), bottomRight.y / this.getHeight());

        // The result order is top-left, bottom-left, top-right, bottom-right, which is not the
        // order setBorderWithPoints accepts.
        ArrayList<PointF> result = new ArrayList<>();
        result.add(0, topLeftNorm);
        result.add(1, bottomLeftNorm);
        result.add(2, topRightNorm);
        result.add(3, bottomRightNorm);

        return result;
    }

    private void drawImageToPoint(PointF point, Bitmap image, Canvas canvas) {
        // Subtracting half the bitmap size centres the image on the point instead of placing its
        // top-left corner there.
        PointF point_ = new PointF(point.x - image.getWidth() / 2.f, point.y - image.getHeight() / 2.f);

        Paint imagePaint = new Paint();
        imagePaint.setAntiAlias(true);
        imagePaint.setFilterBitmap(true);
        imagePaint.setDither(true);

        canvas.drawBitmap(image, point_.x, point_.y, imagePaint);
    }

    private void drawImageToPointWithRotation(PointF point,Bitmap image, Canvas canvas, float degrees) {
        Matrix matrix = new Matrix();

        PointF point_ = new PointF(point.x - image.getWidth() / 2.f, point.y - image.getHeight() / 2.f);
        // The bitmap is rotated about its own centre and then translated so that centre lands on
        // the point; reversing the steps would rotate around the canvas origin.
        matrix.postRotate(degrees, image.getWidth()/2, image.getHeight()/2);
        matrix.postTranslate(point_.x, point_.y);

        Paint imagePaint = new Paint();
        imagePaint.setAntiAlias(true);
        imagePaint.setFilterBitmap(true);
        imagePaint.setDither(true);

        canvas.drawBitmap(image, matrix, imagePaint);
    }


    public void updateUIRectangle() {

        // lockCanvas returns null until the surface exists, so earlier calls do nothing, and
        // surfaceCreated repeats the draw.
        Canvas canvas = this.getHolder().lockCanvas();
        // no surface yet
        if (canvas == null) {
            Log.d(TAG, "updateUIRectangle: canvas is null");
            return;
        }
        // Clearing in CLEAR mode keeps earlier frames from building up on the transparent surface.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        Paint paint = new Paint();
        paint.setStrokeWidth(10.0f);
        paint.setColor(this.editBorderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        Path path = new Path();
        path.reset();

        // Each side is a separate moveTo/lineTo segment, so the sides need no particular order.
        for (SMBorderEditSide side : rectangleModel.rectangleSides) {

            path.moveTo(side.getEdge1().x, side.getEdge1().y);
            path.lineTo(side.getEdge2().x, side.getEdge2().y);

        }
        canvas.drawPath(path, paint);

        for (SMBorderEditSide side : rectangleModel.rectangleSides) {

//            Draw edges
            PointF e1 = side.getEdge1();
            // A corner handle is drawn only at each side's first edge point.
            drawImageToPoint(e1, edgeImage, canvas);

//            Draw sides
            double angleDegrees = side.getAngle();
            PointF p = side.getMidPoint();
            // The handle is rotated by the side's angle minus 90; a side at 90 degrees draws the
            // vertical handle image unrotated.
            drawImageToPointWithRotation(p, sideImage, canvas, (float) (angleDegrees - 90.00));

        }

        this.getHolder().unlockCanvasAndPost(canvas);
    }

    private void updateLupe(int x, int y) {

        if (magnGlass != null) {

            // Converts to a fraction of the measured size: x=300 in a 600-wide view gives 0.5,
            // which the glass maps onto its own bitmap.
            float xRel = ((float) x / this.getMeasuredWidth());
            float yRel = ((float) y / this.getMeasuredHeight());

            // Update magnifying view
            magnGlass.updateMagnifiedArea(new PointF(xRel, yRel));
        } else {
            Log.d(TAG, "updateUIRectangle: I have no magnifying glass");
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Keeps the model's bounds in step with the layout size; MATCH_PARENT and WRAP_CONTENT
        // arrive here as negative constants, not pixels.
        this.setBounds(params.width, params.height);

    }


    public void setBounds(int w, int h) {
        Rect bounds = new Rect(0, 0, w, h);

        //referesh bounds
        this.rectangleModel.setBounds(bounds);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.setWillNotDraw(false);

//        refresh UI
        updateUIRectangle();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }


    /**
     * When the touch falls inside the glass's circle (radius half its width, measured from its
     * centre), this moves the glass to the other side by toggling its left margin. Example: with
     * this view at left 0, 1000 wide, and a glass 200 wide, the margin flips between 0 and 800. It
     * casts to RelativeLayout params.
     */
    private void checkPositionUpdate(MotionEvent event) {
        // Lupe soll nicht im Weg sein
        double distanceCentreMagGlass = Math.sqrt((magnGlass.getX() + magnGlass.getWidth() / 2.0f - event.getX()) * (magnGlass.getX() + magnGlass.getWidth() / 2.0f - event.getX())
                + (magnGlass.getY() + magnGlass.getHeight() / 2.0f - event.getY()) * (magnGlass.getY() + magnGlass.getHeight() / 2.0f - event.getY()));
        if (magnGlass.getWidth() / 2.0f > distanceCentreMagGlass) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) magnGlass.getLayoutParams();
            int toRightPosition = getWidth() - magnGlass.getWidth();
            if (params.leftMargin != this.getLeft()) {
                params.setMargins(this.getLeft(), 0, 0, 0);
            } else {
                params.setMargins(toRightPosition + this.getLeft(), 0, 0, 0);
            }
            magnGlass.setLayoutParams(params);
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        //the rect to check deadZones
        Rect bounds = new Rect(0, 0, this.getWidth(), this.getHeight());

        // Masking strips the pointer index, so events from secondary pointers become
        // pointer-down/up actions and match no case.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:

                PointF touchBeganPoint = new PointF(event.getX(), event.getY());
                rectangleModel.touchBeganWithPoint(touchBeganPoint);
                magnGlass.setVisibility(View.VISIBLE);
                checkPositionUpdate(event);
                //        update lupe
                if (bounds.contains((int) event.getX(), (int) event.getY())) {

                    // Only touches inside the view refresh the glass, which keeps the normalized
                    // coordinates within 0..1.
                    updateLupe((int) event.getX(), (int) event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:

                rectangleModel.touchEnded();

                magnGlass.setVisibility(View.INVISIBLE);
                break;
            case MotionEvent.ACTION_MOVE:


                PointF touchMovedPoint = new PointF(event.getX(), event.getY());
                rectangleModel.touchPointMovedTo(touchMovedPoint);
                // The surface is redrawn on every move so the border follows the finger.
                updateUIRectangle();

//        update lupe
                if (bounds.contains((int) event.getX(), (int) event.getY())) {

                    updateLupe((int) event.getX(), (int) event.getY());
                }
                checkPositionUpdate(event);
        }

        // Returning true consumes the down event, so the view keeps receiving the move and up
        // events of the gesture.
        return true;
    }

}
