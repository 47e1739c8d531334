/*
 * Holds one process-wide camera and picks the preview and picture sizes for it. optainCamera opens
 * the camera lazily; its first successful open records the aspect ratio of the largest picture
 * size. getPreferedSizes then uses that ratio to rank supported sizes. setUpCamera picks both
 * sizes, applies parameters, sizes a frame buffer through PictureManager and attaches the callback
 * and surface. restartPreview wraps it between stopPreview and startPreview. releaseCamera frees
 * the hardware, and the next camera call reopens it.
 */
package ch.melvelia.document_scanner.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ch.melvelia.document_scanner.factory.SMDocumentScannerFactory;
import ch.melvelia.document_scanner.scanner.MelveliaDocumentScanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.opencv.core.Size;

public class CameraManager {

    /**
     * Upper bound, in pixels, on the height of the preview size chosen by updatePreviewFrameSize.
     */
    private static int                  MAX_PREVIEW_SIZE = 640;

    private static CameraManager        mInstance;
    private final String                TAG = CameraManager.class.getSimpleName();

    private MelveliaDocumentScanner mScanner;
    private Camera                      mCamera;
    private Size                        mPreviewSize;
    private Size                        mPictureSize;
    /**
     * Width divided by height of the largest supported picture size; -1 until the first successful
     * open, and kept after release.
     */
    private double                      mNativeCamRatio = -1;
    /**
     * Set true after the preview is started in restartPreview and setFlashLightOn; no code here
     * sets it back to false.
     */
    public  static boolean              safeToTakePicture;
    /**
     * Rotation in degrees (0, 90, 180 or 270) computed by updateCameraOrientation; 0 until that
     * runs.
     */
    private int                         mCameraOrientation;

    private CameraManager() {
        mScanner = MelveliaDocumentScanner.getInstance();
    }

    public static synchronized CameraManager getInstance(){
        if (mInstance == null){
            mInstance = new CameraManager();
        }
        return mInstance;
    }

    /**
     * Any exception from Camera.open is printed and swallowed, so a camera that is busy or missing
     * just yields false.
     */
    public synchronized boolean optainCamera(){
        if (mCamera == null) {
            try {
                mCamera = Camera.open();
                // Re-entering through updateNativCameraRatio is harmless: mCamera is already set
                // and the lock is reentrant.
                if(mNativeCamRatio <= 0){
                    updateNativCameraRatio();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        if (mCamera != null){
            return true;
        }
        return false;
    }

    public synchronized boolean releaseCamera(){
        if (mCamera != null){
            try {
                // Preview targets are detached before release; an IOException here is printed and
                // release still goes ahead.
                mCamera.setPreviewDisplay(null);
                mCamera.setPreviewTexture(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            mCamera.release();
            mCamera = null;
            return true;
        }
        return false;
    }

    public Size getPreviewSize() {
        return mPreviewSize;
    }

    public Size getPictureSize() {
        return mPictureSize;
    }

    public int getCameraOrientation() {
        return mCameraOrientation;
    }

    /**
     * Both size updates run before the parameters are built, and each one opens the camera itself
     * if needed.
     */
    public synchronized void setUpCamera(SurfaceView surfaceView, Camera.PreviewCallback callback) {

        updatePreviewFrameSize();
        updatePictureFrameSize();

        if (optainCamera()) {
            Camera.Parameters params = mCamera.getParameters();
            params.setPreviewSize((int) getPreviewSize().width, (int) getPreviewSize().height);
            params.setPreviewFormat(ImageFormat.NV21);
            params.setPictureSize((int) getPictureSize().width,(int)getPictureSize().height);
            // A camera refuses the whole set, sizes included, for a focus mode it doesn't have.
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            try {
                // A rejected parameter set is printed and ignored, so the preview keeps the
                // camera's earlier settings.
                mCamera.setParameters(params);
            }catch (Exception e){
                e.printStackTrace();
            }

            // Bytes per frame are width × height × bits per pixel ÷ 8; NV21 has 12 bits per pixel,
            // so 640×480 needs 460800 bytes.
            int size = (int) getPreviewSize().width * (int) getPreviewSize().height * ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8;
            PictureManager.getInstance().creatBuffer(size);
            PictureManager.getInstance().releaseBuffer();
            // With a buffered callback, frames arrive only while buffers are queued through
            // addCameraBuffer.
            mCamera.setPreviewCallbackWithBuffer(callback);


            /**Creat Surface*/
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    SurfaceTexture dummy = new SurfaceTexture(10);
                    surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                    mCamera.setPreviewTexture(dummy);
                }
                mCamera.setPreviewDisplay(surfaceView.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean setDisplayOrientation(){
        if (optainCamera()){
            mCamera.setDisplayOrientation(getCameraOrientation());
            return true;
        }else{
            return false;
        }
    }

    /**
     * Uses the usual formula for the display rotation. Back camera, sensor 90°, display at 90°:
     * (90 − 90 + 360) % 360 = 0. A front camera is mirrored: sensor 270°, display at 0° gives 270,
     * then (360 − 270) % 360 = 90.
     */
    public void updateCameraOrientation(Activity activity) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The info is read for camera id 0, the value of CAMERA_FACING_BACK.
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mCameraOrientation = (info.orientation + degrees) % 360;
            mCameraOrientation = (360 - mCameraOrientation) % 360;
        } else {
            mCameraOrientation = (info.orientation - degrees + 360) % 360;
        }
    }

    /**
     * When the camera is released the buffer is not queued and false is returned.
     */
    public synchronized boolean addCameraBuffer(byte[] buffer){
        if (mCamera != null) {
            mCamera.addCallbackBuffer(buffer);
            return true;
        }
        return false;
    }

    public boolean takePicture(Camera.PictureCallback callback){
        if (optainCamera()){
            // Only the JPEG callback is passed, so no shutter or raw data is delivered.
            mCamera.takePicture(null,null,callback);
            return true;
        }else{
            return false;
        }
    }

    public void toggleFlash(){
        setFlashLightOn(!isFlashLightOn());
    }

    public boolean isFlashLightOn(){
        if (mCamera != null) {
            // Any mode other than off, such as torch or auto, reads as on; a null flash mode also
            // reads as on, because equalsIgnoreCase(null) is false.
            return !Camera.Parameters.FLASH_MODE_OFF.equalsIgnoreCase(mCamera.getParameters().getFlashMode());
        }
        return false;
    }

    public synchronized void setFlashLightOn(boolean value) {
        try {
            if (mCamera != null) {
                Camera.Parameters params = mCamera.getParameters();

                if(value){
                    // Without torch support, a request to turn on leaves the flash mode unchanged
                    // but still reapplies the parameters and restarts the preview.
                    if(hasFlash(params)) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    }
                }else{
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }

                mCamera.setParameters(params);
                mCamera.startPreview();
                safeToTakePicture = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean hasFlash(Camera.Parameters params){
        List<String> flashModes = params.getSupportedFlashModes();

        // getSupportedFlashModes returns null on cameras without a flash.
        if (flashModes == null) {
            return false;
        }

        return flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    /**
     * The list comes back sorted by ascending height, so the loop keeps the tallest size at or
     * under the limit. If none fits, the shortest is kept. For heights 480, 720 and 1080 the
     * result is 480.
     */
    public synchronized void updatePreviewFrameSize(){
        if (optainCamera()){
            List<Camera.Size> list = mCamera.getParameters().getSupportedPreviewSizes();
            list = getPreferedSizes(list);
            Camera.Size tmpSize = list.get(0);
            for (Camera.Size s : list){
                if(s.height <= MAX_PREVIEW_SIZE) {
                    tmpSize = s;
                }
            }
            mPreviewSize = new Size(tmpSize.width, tmpSize.height);
        }
    }

    /**
     * Sizes are grouped by the exact deviation of their width/height from the native ratio, and
     * only the closest group is kept, sorted by ascending height. With a native ratio of 4:3,
     * 640×480 and 1600×1200 (deviation 0) are kept and 1280×720 is dropped.
     */
    private List<Camera.Size> getPreferedSizes(List<Camera.Size> list){
        List<Camera.Size> sizeList = new ArrayList<>(list.size());
        HashMap<Double,List<Camera.Size>> map = new HashMap<>();
        double minDeviation = Double.MAX_VALUE;

        for (Camera.Size currSize : list) {
            double currRatio = getRatio(currSize);
            double currDeviation = Math.abs(currRatio - mNativeCamRatio);
            if (currDeviation < minDeviation) {
                minDeviation = currDeviation;
            }
            List<Camera.Size> equiDeviatedSizes = map.get(currDeviation);
            if (equiDeviatedSizes == null) {
                equiDeviatedSizes = new ArrayList<>();
                map.put(currDeviation, equiDeviatedSizes);
            }
            equiDeviatedSizes.add(currSize);
        }

        List<Camera.Size> bestSizes = map.get(minDeviation);
        Collections.sort(bestSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size o1, Camera.Size o2) {
                if (o1.height > o2.height)
                    return  1;
                else if (o1.height < o2.height)
                    return -1;
                return 0;
            }
        });

        return bestSizes;
    }

    /**
     * The largest pixel count sets the ratio; with >=, the last listed of equally large sizes
     * wins. An empty list leaves the ratio at 0.
     */
    private void updateNativCameraRatio() {
        if (optainCamera()){
            List<Camera.Size> list = mCamera.getParameters().getSupportedPictureSizes();
            int maxPixels = 0;
            int currPixels = 0;
            double ratio = 0;
            for(Camera.Size s : list){
                currPixels = s.height * s.width;
                if(currPixels >= maxPixels){
                    ratio = getRatio(s);
                    maxPixels = currPixels;
                }
            }
            mNativeCamRatio = ratio;
        }
    }

    public synchronized void updatePictureFrameSize() {
        if (optainCamera()) {
            List<Camera.Size> list = mCamera.getParameters().getSupportedPictureSizes();
            list = getPreferedSizes(list);
            float qualityLevel = SMDocumentScannerFactory.getSharedInstance().getQuality().ordinal();
            // Quality maps to an index as round(ordinal × count ÷ 3), clamped to the last index.
            // With 4 sizes, ordinal 1 gives round(1.33) = 1, and ordinal 3 gives 4, clamped to 3.
            int  indexFromLeftAsSizeDouble = Math.round(qualityLevel * list.size() / 3);
            int  sizeLowerIndex = indexFromLeftAsSizeDouble >= list.size() ? list.size() - 1 : indexFromLeftAsSizeDouble;

            Camera.Size tmpSize = list.get(sizeLowerIndex);
            mPictureSize = new Size(tmpSize.width, tmpSize.height);
        }
    }

    public double getRatio(Camera.Size s){
        return (double) s.width / (double) s.height;
    }

    /**
     * The preview is stopped before the parameters are reapplied and started again afterwards.
     */
    public synchronized void restartPreview(SurfaceView view, Camera.PreviewCallback callback){
        if (optainCamera()){
            mCamera.stopPreview();
            setUpCamera(view,callback);
            mCamera.startPreview();
            safeToTakePicture = true;
        }
    }
}
