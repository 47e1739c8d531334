/*
 * A SurfaceView that ties the shared CameraManager to the life of its surface. Creation sets the
 * display orientation and subscribes to SMNotificationCenter. Each surface change restarts the
 * preview, passing this view both as the display and as the frame callback. Destruction releases
 * the camera and unsubscribes. Each frame is handed to PictureManager along with the view's
 * context.
 */
package ch.melvelia.document_scanner.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ch.melvelia.document_scanner.notification.SMNotificationCenter;
import ch.melvelia.document_scanner.notification.SMNotificationListener;

/**
 * Camera preview surface that restarts the preview when its surface changes
 * or a picture has been taken.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback, SMNotificationListener {


    private SurfaceHolder mHolder;
    private CameraManager mCamMan ;
    private Context mContext;

    public CameraPreview(Context context) {
        super(context);
        init(context);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * In the layout editor nothing is set up, so the manager, holder and context stay null there.
     */
    private void init(Context context){
        if (!isInEditMode()) {
            mCamMan = CameraManager.getInstance();
            mHolder = getHolder();
            mHolder.addCallback(this);
            mContext = context;
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // This applies the orientation last computed by updateCameraOrientation, 0 if it never
        // ran, and opens the camera if needed.
        setDisplayOrientation();
        SMNotificationCenter.getInstance().addListener(this);
    }

    public void setDisplayOrientation(){
        mCamMan.setDisplayOrientation();
    }


    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        restartPreview();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing here means the next preview restart reopens the camera from scratch.
        mCamMan.releaseCamera();
        SMNotificationCenter.getInstance().removeListener(this);
    }

    public void onPreviewFrame(byte[] bytes, Camera camera) {
        // Only the context is passed on; the frame bytes and the camera are not.
        PictureManager.getInstance().onPreviewFrame(mContext);
    }

    public void restartPreview() {
        mCamMan.restartPreview(this, this);
    }

    @Override
    public void dataChanged(Object data) {
        // This is an identity check against the enum constant, so any other event is ignored.
        if (data == PictureManager.CameraEvents.PICTURE_TAKEN){
            restartPreview();
        }
    }
}
