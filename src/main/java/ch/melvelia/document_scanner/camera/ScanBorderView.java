package ch.melvelia.document_scanner.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.content.ContextCompat;

import ch.melvelia.document_scanner.R;
import ch.melvelia.document_scanner.factory.SMDocumentScannerFactory;
import ch.melvelia.document_scanner.notification.SMNotificationCenter;
import ch.melvelia.document_scanner.notification.SMNotificationListener;
import ch.melvelia.document_scanner.scanner.SMScanResult;

import org.opencv.core.Point;

/**
 * View overlays the rendered contend from cameraPreview
 * This view renders the border according to obtained results from the ScanResult
 */
public class ScanBorderView extends SurfaceView implements SurfaceHolder.Callback, SMNotificationListener {


    /**
     * Used to draw the contour and the path
     */
    private Paint myPaint;

    /**
     * The newPoints Indicated the points of the current scan result
     */
    private Point[] newPoints;

    /**
     * The oldPoints are still transforming to the newPoints
     */
    private Point[] oldPoints;

    /**
     * Used to define if we are allowed to draw the contour
     */
    private long timeOfLastNewPoints;


    /**
     * Constructor
     * @param context context
     */
    public ScanBorderView(Context context) {
        super(context);
        init();
    }
    /**
     * Constructor
     * @param context context
     * @param attrs attributes
     */
    public ScanBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    /**
     * Constructor
     * @param context context
     * @param attrs attributes
     * @param defStyleAttr style attributes
     */
    public ScanBorderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A small starting timestamp, far in the past, so nothing is drawn until real points
        // arrive.
        timeOfLastNewPoints = 2501L;

        if (!isInEditMode()) {
            setBackgroundColor(0);
            getHolder().addCallback(this);
            // Puts this surface above the camera preview; with a transparent format only the
            // contour shows.
            setZOrderOnTop(true);
            getHolder().setFormat(PixelFormat.TRANSPARENT);
        }
        myPaint = new Paint();

        int colorBorder = Color.GREEN;
        // Falls back to green when the shared factory has no context yet, such as in the layout
        // editor.
        if (SMDocumentScannerFactory.getSharedInstance().getContext() != null) {
            colorBorder = ContextCompat.getColor(SMDocumentScannerFactory.getSharedInstance().getContext(), R.color.SMEditBorderLineColor);
        }
        myPaint.setColor(colorBorder);

        myPaint.setStrokeWidth(5.0f);
        myPaint.setAntiAlias(true);
        myPaint.setStyle(Paint.Style.STROKE);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Canvas surfaceCanvas = getHolder().lockCanvas();
        // Without a surface (not yet created, or destroyed) there is nothing to draw on, and the
        // redraw loop stops here; surfaceCreated starts it again.
        if (surfaceCanvas == null) {
            return;
        }
        // Clears the whole surface first so the previous contour does not remain.
        surfaceCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // only draw the contour until it fades out
        if (oldPoints != null && newPoints != null && System.currentTimeMillis() - timeOfLastNewPoints < 2000L) {
            for (int i = 0; i < oldPoints.length; i++) {
                // Moves each drawn point halfway towards its target every frame; for example x 0.2
                // towards 0.6 becomes 0.4, then 0.5.
                oldPoints[i] = transFormDrawingPoint(oldPoints[i], newPoints[i]);
            }

            Path contour = generatePathFromPoints(oldPoints, getHeight(), getWidth());
            surfaceCanvas.drawPath(contour, myPaint);
        }

        // Requests another draw in 50 ms, so animation and fade-out continue without new results.
        postInvalidateDelayed(50);
        getHolder().unlockCanvasAndPost(surfaceCanvas);
    }


    /**
     * Contains the last two results
     *
     * @param newScanResult latest scan result
     */
    private synchronized void newScannResult(SMScanResult newScanResult) {
        // Null or empty results are ignored, so the last contour stays until its two-second window
        // runs out.
        if (newScanResult != null && !newScanResult.isEmpty()) {
            newEdgesFromResult(newScanResult);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        SMNotificationCenter.getInstance().addListener(this);
        invalidate();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        SMNotificationCenter.getInstance().removeListener(this);
    }

    public void newEdgesFromResult(SMScanResult newScanResult) {
        // The previous target becomes the start of the animation; on the first result oldPoints is
        // still null.
        this.oldPoints = this.newPoints;
        // Order is clockwise from top left; generatePathFromPoints depends on it.
        this.newPoints = new Point[]{
                newScanResult.getTopLeft(),
                newScanResult.getTopRight(),
                newScanResult.getBottomRight(),
                newScanResult.getBottomLeft()
        };
        timeOfLastNewPoints = System.currentTimeMillis();
    }

    public Path generatePathFromPoints(Point[] points, int height, int width) {
        Path contour = new Path();
        // Points are fractions of the view size, so 0.5 on a 1000 px wide view gives x 500.
        contour.moveTo((int) (points[0].x * width), (int) (points[0].y * height));
        contour.lineTo((int) (points[1].x * width), (int) (points[1].y * height)); // NE
        contour.lineTo((int) (points[2].x * width), (int) (points[2].y * height)); // SE

        contour.lineTo((int) (points[3].x * width), (int) (points[3].y * height)); // SW
        // Returning to the first point closes the quadrilateral.
        contour.lineTo((int) (points[0].x * width), (int) (points[0].y * height)); // NW
        return contour;
    }

    public Point transFormDrawingPoint(Point old, Point fresh) {
        Point point = new Point();
        // If either point is null the result stays at the default origin.
        if (old != null && fresh != null) {
            point.x = (old.x * 0.5) + (fresh.x * 0.5);
            point.y = (old.y * 0.5) + (fresh.y * 0.5);
        }
        return point;
    }

    @Override
    public void dataChanged(Object data) {
        if (data instanceof SMScanResult) {
            SMScanResult scanResult = (SMScanResult) data;
            newScannResult(scanResult);
        } else if(data == PictureManager.CameraEvents.PICTURE_TAKEN) {
            newScannResult(null);
        }
    }
}
