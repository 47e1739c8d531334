/*
 * Runs one document-detection pass over the latest camera preview frame. run turns the NV21 bytes
 * in PictureManager's shared buffer into an OpenCV Mat, using the camera's preview size and
 * orientation. The Mat goes through the document scanner and, in debug mode, is also posted as a
 * bitmap. The Mat is then freed and the scan result handed back to PictureManager, which decides
 * what follows.
 */
package ch.melvelia.document_scanner.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import ch.melvelia.document_scanner.factory.SMDocumentScannerFactory;
import ch.melvelia.document_scanner.notification.SMNotificationCenter;
import ch.melvelia.document_scanner.scanner.MelveliaDocumentScanner;
import ch.melvelia.document_scanner.scanner.SMScanResult;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * Scans the preview frame that the camera wrote into PictureManager's buffer and hands the result
 * to PictureManager.
 */
public class ScanRunnable implements Runnable {
    private static String TAG = "ScanRunnable";
    private Context mContext;
    /**
     * Set from outside before run and only logged; nothing in run decides by it.
     */
    private long mTimeSinceLastDocument;

    public ScanRunnable(Context context) {
        mContext = context;
    }

    public void setTimeSinceLastDocument(long timeSinceLastDocument) {
        mTimeSinceLastDocument = timeSinceLastDocument;
    }

    @Override
    public void run() {
        CameraManager cameraManager = CameraManager.getInstance();
        Mat frame = ImageUtil.byteNV21ToMat(cameraManager.getPreviewSize(), PictureManager.getInstance().getBuffer(),
                mContext, cameraManager.getCameraOrientation());
        SMScanResult result = MelveliaDocumentScanner.getInstance().processImage(frame);
        Log.d(TAG, "run: " + result.resultType + " after " + mTimeSinceLastDocument);

        // ScanFragment shows this bitmap in its debug view
        if (SMDocumentScannerFactory.debugMode) {
            Bitmap bitmap = Bitmap.createBitmap(frame.cols(), frame.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(frame, bitmap);
            SMNotificationCenter.notify(bitmap);
        }
        // The Mat holds native memory, so it is freed only after both the scanner and the debug
        // bitmap copy are done with it; it must not be touched after this line.
        frame.release();

        PictureManager.getInstance().onScannResult(result, mContext);
    }
}
