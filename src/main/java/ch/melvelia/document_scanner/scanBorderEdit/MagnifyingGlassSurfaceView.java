/*
 * Draws an enlarged cut-out of mImage around a normalized point inside a circle.
 * updateMagnifiedArea maps the point into bitmap pixels and takes a source rectangle the size of
 * the view divided by scalingFactor. It stretches that rectangle over the whole view under a
 * circular clip, then adds a small centre ring and an outer border. Drawing goes straight to the
 * holder's canvas rather than through onDraw, and mImage must be set before the first update.
 */
package ch.melvelia.document_scanner.scanBorderEdit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ch.melvelia.document_scanner.R;

public class MagnifyingGlassSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = MagnifyingGlassSurfaceView.class.getSimpleName();

    public MagnifyingGlassSurfaceView(Context context) {
        super(context);
        initialize();
    }

    public MagnifyingGlassSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();

    }

    public MagnifyingGlassSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    //    Public variables
    public Bitmap mImage;                     // Image that is magnified
    public int canvasBackground;                // The color for background in the canvas
    /**
     * Values above 1 zoom in, because a smaller source area is stretched over the same view.
     */
    public float scalingFactor = 1.0f;          // the scaling factor is used to calculate how much of the src-bitmap should be shown
    //    private variables
    private Paint mCirclePaint;
    private Paint mBorderPaint;
    private Paint mBitmapPaint;


    private void initialize() {

        //setting the viewholder to this view
        getHolder().addCallback(this);

        //init paint objects

        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStrokeWidth(5.0f);
        mCirclePaint.setColor(getResources().getColor(R.color.SMEditBorderLineColor));
        mCirclePaint.setStyle(Paint.Style.STROKE);


        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setStrokeWidth(10.0f);
        mBorderPaint.setColor(getResources().getColor(R.color.SMBackgroundColor));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setDither(true);

        mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBitmapPaint.setFilterBitmap(true);
        mBitmapPaint.setDither(true);

        //draw is over all
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);

    }

    public void updateMagnifiedArea(PointF normalizedPointOfLengthXtoY) {

//        Calculating the source bitmap cut out (defines the area seen by the magnifying glass)
        float normalizedPointX = (normalizedPointOfLengthXtoY.x * mImage.getWidth());
        float normalizedPointY = (normalizedPointOfLengthXtoY.y * mImage.getHeight());
//        Calculate lengths from normalized point to borders of magnified view
        float halfLengthX = ((float) this.getWidth() / 2);
        // Example: a 200x200 view, a 1000x800 image, point (0.5, 0.5) and scalingFactor 2 give
        // centre (500, 400) and half-size 50. The source is (450, 350)-(550, 450), 100 pixels
        // drawn over 200, which is a 2x zoom.
        float halfLengthY = ((float) this.getHeight() / 2);
//        Calculate bounds to simulate such a zoom effect
        Rect bitmapSrcBuffer = new Rect((int) (normalizedPointX - halfLengthX / this.scalingFactor),
                (int) (normalizedPointY - halfLengthY / this.scalingFactor),
                (int) (normalizedPointX + halfLengthX / this.scalingFactor),
                (int) (normalizedPointY + halfLengthY / this.scalingFactor));

//        set the view seen by the magnifying glass
        Rect bitmapTgtBuffer = new Rect(0, 0, this.getWidth(), this.getHeight());


        Path path = new Path();
        // The radius is half the width only, so a view that isn't square is clipped to a circle as
        // wide as the view.
        path.addCircle(halfLengthX, halfLengthY, halfLengthX, Path.Direction.CW);

        // The canvas is null until the surface exists; the update is then only logged and dropped.
        Canvas canvas = getHolder().lockCanvas();
        if (canvas != null) {
            // The whole surface is cleared first, so everything outside the circle stays
            // transparent.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // Clipping before filling confines both the background and the bitmap to the circle.
            canvas.clipPath(path);
            canvas.drawColor(this.canvasBackground);
            canvas.drawBitmap(mImage, bitmapSrcBuffer, bitmapTgtBuffer, mBitmapPaint);
            // A small ring of radius 5% of the width marks the exact touch point.
            canvas.drawCircle(halfLengthX, halfLengthY, this.getWidth() * 0.05f, mCirclePaint);
            // The border is inset by 3 so that most of the 10-pixel stroke, which is centred on
            // the circle, stays inside the clip.
            canvas.drawCircle(halfLengthX, halfLengthY, halfLengthX - 3, mBorderPaint);

            getHolder().unlockCanvasAndPost(canvas);
        } else {
            Log.d(TAG, "updateMagnifiedArea: canvas is null");
        }
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

}
